/*
 * Fetches a small JSON feed over HTTP on a worker thread, parses its four fields there, and posts
 * them to the main thread. There onFeed compares the feed's time with the seconds stamp in the
 * app's private preferences and, if the feed is newer, shows a yes/no dialog whose yes opens the
 * link. Any fetch or parse failure is only logged, so neither the stamp nor the screen changes.
 */
package de.lanrotro.fakecall.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.lanrotro.fakecall.R;

/**
 * Asks the developer's feed for a new app. The feed is a JSON object
 * {"time": epoch seconds, "title", "message", "link"}; when its time is later than the last check
 * stored in app_prefs (appLastNewMsg), a dialog offers to open the link.
 */
public class MyNewAppsChecker {

	private static final String APP_TAG = "de.lanrotro.fakecall";
	private static final int TIMEOUT = 10000; // in ms

	private final Activity activity;

	public MyNewAppsChecker(Activity activity) {
		this.activity = activity;
	}

	/** Fetches the feed off the main thread; the result is handled back on the main thread. */
	public void doRequest(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// All four fields are read before posting, so a feed that is not JSON or lacks
					// any field throws here and never reaches onFeed.
					final JSONObject feed = new JSONObject(fetch(url));
					final long time = feed.getLong("time");
					final String title = feed.getString("title");
					final String message = feed.getString("message");
					final String link = feed.getString("link");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFeed(time, title, message, link);
						}
					});
				} catch (IOException | JSONException e) {
					Log.e(APP_TAG, "MyNewAppsChecker " + url + ": " + e);
				}
			}
		}).start();
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			// Any status other than 200 becomes an IOException, so the caller treats it like a
			// network failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private void onFeed(long time, String title, String message, final String link) {
		SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		int lastCheck = prefs.getInt("appLastNewMsg", 0);
		// The stamp is overwritten with the current time in seconds before the comparison, even
		// when no dialog follows. A later feed is shown only if its time is after this check.
		prefs.edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).apply();
		// Equal times count as already seen. With no stamp stored, lastCheck is 0, so any positive
		// feed time shows the dialog.
		if (time <= lastCheck) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
