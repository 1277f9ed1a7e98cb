/*
 * Shows a web page in a title-less WebView whose address comes from a string resource, and
 * switches to a bundled offline page with a toast when loading fails. A MyAdManager built in the
 * constructor receives each lifecycle callback and the saved-state bundles. The "QuitApp" intent
 * extra decides when loadAd(2) runs: in onCreate when the extra is true, otherwise on the back
 * key.
 */
package de.lanrotro.fakecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.fakecall.helper.MyAdManager;

public class MoreGamesActivity extends Activity {

	private static final String APP_TAG = "de.lanrotro.fakecall";
	
	/** Activities Context */
	private Context context;

	/** My own wrapper class: gives no-shit-to-handle-with Ad's */
	private MyAdManager myAdManager;
	
	/**
	 * Set only in onCreate from the "QuitApp" extra; stays false when the extras bundle or the key
	 * is missing.
	 */
	private boolean isQuitApp;
	
	
	public MoreGamesActivity() {
		context = this;
		myAdManager = new MyAdManager(this);
		isQuitApp = false;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MoreGamesActivity");
		
		// NO TITLE FOR THIS ACTIVITY
		// must be called before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.webview_activity);
		
		// ADMANAGER INITS
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();
		
		// ACTIVITY INTENT
		Intent actIntent = getIntent();
		Bundle actBundle = actIntent.getExtras();
		if(actBundle != null) {
			isQuitApp = actBundle.getBoolean("QuitApp", false);
		}
		
		// on Quit app, load ads
		if(isQuitApp)
			myAdManager.loadAd(2);
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume MoreGamesActivity");
		
		
		// The client and settings are applied and the page reloaded on every resume, so coming
		// back to this activity fetches the page again.
		WebView wvBrowser = (WebView)findViewById(R.id.wvBrowser);
		
		// WEBVIEW CLIENT
	    wvBrowser.setWebViewClient(new WebViewClient() {
	        /**
	         * On load error show the offline page and a toast
	         */
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	            Log.d(APP_TAG, "webview-error: " + Integer.toString(errorCode));
	        	// The replacement page is a local asset, so it can be shown without a network.
	        	view.loadUrl("file:///android_asset/html/offline.html");
	            
	        	// context is this activity, assigned in the constructor.
	        	Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline), Toast.LENGTH_LONG).show();
	        }
	    });
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);
		
		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));
		
		
		// RESUME ACTIVITY ADS
		myAdManager.onResume();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause MoreGamesActivity");
		myAdManager.onPause();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop MoreGamesActivity");
		myAdManager.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");
		myAdManager.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");
		
		myAdManager.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");
		
		// Ad state is restored before the superclass restores the view state.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	
	/**
	 * ONKEYDOWN
	 * - back key (unless quitting the app) loads an ad and closes this activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true so any key not handled below goes on to the superclass.
		boolean return_val = true;


		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With isQuitApp true the ad was already requested in onCreate, so the back key gets
			// only the default handling.
			if(!isQuitApp) {
				myAdManager.loadAd(2);

				finish();
				
				// False skips super.onKeyDown, so the default back action does not run after
				// finish().
				return_val = false;
			}
		}

		if(return_val)
			return_val = super.onKeyDown(keyCode, event);
			
		return return_val;
	}
	
}
