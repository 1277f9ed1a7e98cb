/*
 * Keeps the hosting activity only to name it in debug log lines. Every lifecycle and loadAd call
 * writes one entry tagged with the app package and changes no other state, so the calls may come
 * in any order.
 */
package de.lanrotro.fakecall.helper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and only logs what the
 * activities ask of it.
 */
public class MyAdManager {

	private static final String APP_TAG = "de.lanrotro.fakecall";

	/** Ad types the activity uses (0, 1, 2), set before onCreate(). */
	public boolean[] initAdTypes = new boolean[3];

	/**
	 * Read only for its simple class name, so each log line shows which screen made the call.
	 */
	private final Activity activity;

	public MyAdManager(Activity activity) {
		this.activity = activity;
	}

	public void onCreate() {
		log("onCreate");
	}

	public void loadAd(int adType) {
		log("loadAd(" + adType + ")");
	}

	/**
	 * The delay and position arguments only reach the log text; nothing is scheduled, loaded or
	 * shown.
	 */
	public void loadAd(int adType, int delay, int position) {
		log("loadAd(" + adType + ", " + delay + ", " + position + ")");
	}

	public void onResume() {
		log("onResume");
	}

	public void onPause() {
		log("onPause");
	}

	public void onStop() {
		log("onStop");
	}

	public void onDestroy() {
		log("onDestroy");
	}

	public void onSaveInstanceState(Bundle outState) {
		log("onSaveInstanceState");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		log("onRestoreInstanceState");
	}

	private void log(String call) {
		Log.d(APP_TAG, "MyAdManager (no ads) " + activity.getClass().getSimpleName() + ": " + call);
	}
}
