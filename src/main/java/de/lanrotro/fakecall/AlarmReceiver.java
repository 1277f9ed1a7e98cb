/*
 * Starts IncomingCallActivity in a new task each time the repeat alarm set by
 * IncomingCallActivity.declineCall fires. It then cancels the broadcast PendingIntent it builds
 * from the received intent with request code 0, the same request code declineCall uses.
 */
package de.lanrotro.fakecall;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String	APP_TAG			= "de.lanrotro.fakecall";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(APP_TAG, "AlarmReceiver -> onReceive()");

		Intent newIntent = new Intent();
		newIntent.setClass(context, IncomingCallActivity.class);
		// Required because the activity is started from a receiver context and not from an
		// activity.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newIntent);

		// Removes the pending intent from the alarm manager
		PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel();
	}
}
