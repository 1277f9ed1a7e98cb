/*
 * Shows a simulated incoming call over the lock screen. It shows a caller name, number and picture
 * read from the app_prefs store, plays a ringtone, can vibrate, and offers accept and decline
 * buttons. onResume reads the settings, starts a one-shot hang-up timer and starts the ringing;
 * acceptCall stops the ringing and starts a running duration display. declineCall stops
 * everything, can schedule a repeating alarm for AlarmReceiver and leaves the screen a few seconds
 * later. The flags isCallAccepted and isCallDeclined let each of these two methods act only once,
 * and timer tasks post their view changes through Handlers created on the main thread.
 */
package de.lanrotro.fakecall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lanrotro.fakecall.helper.MyHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends Activity implements SensorEventListener {

	private static final String	APP_TAG	= "de.lanrotro.fakecall";

	private final Integer		timeNow		= (int) ((System.currentTimeMillis()) / 1000);
	/**
	 * Set only by acceptCall and never cleared; it gates the ringing in onResume, the hang-up
	 * timeout and the proximity sensor handling.
	 */
	private boolean				isCallAccepted;
	private boolean				isCallDeclined;
	/**
	 * Set only when the timeout ends an unanswered call; it makes the finish delay 3000 ms instead
	 * of 2500 ms.
	 */
	private boolean				isCallHanguped;

	private MediaPlayer			mediaPlayer			= null;
	
	private boolean				useProximitySensor;
	private SensorManager		sensorManager		= null;
	private Sensor				proximitySensor		= null;
	private RelativeLayout		rlPhonecall;
	private LinearLayout		llTopBackground;
	private LinearLayout		llTopOverlay;
	private LinearLayout		llBottom;

	private AudioManager		audioManager		= null;
	/**
	 * -1 means no earlier mode has been recorded; onResume records it only once, so a second
	 * resume never records the silent mode it set itself.
	 */
	private int					audioManagerOldRingerMode	= -1;
	private Vibrator			vibrator			= null;
	private boolean				muteRingtone;
	/**
	 * Holds 0 at start, then the repeat interval in minutes from preferences, or -1 once the call
	 * is accepted; onResume leaves -1 in place, and declineCall schedules a repeat only for 1 or
	 * more.
	 */
	private int					repeateCall;
	/**
	 * Created only on the first onResume; later resumes keep the timer already running.
	 */
	private Timer				hangupTimer			= null;
	private int					hangupCall;
	private Timer				callDuarationTimer	= null;

	private ImageView			ivCallAccept;
	private ImageView			ivCallDecline;
	private ImageView			ivCallerPicture;
	private TextView			tvStatus;
	private TextView			tvCallerName;
	private TextView			tvCallerPhone;

	private DisplayMetrics		displayMetrics;
	private int					displayWidth;
	private int					displayHeight;
	private float				displayScale;

	private final Random		random		= new Random();
	private MyHelper			myHelper	= new MyHelper(this);
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate IncomingCallActivity");

		Window w = getWindow();
		// Requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// These flags let the call screen appear over the lock screen, switch the display on and
		// keep it on.
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.incomingcall_activity_01);

		// get proximity sensor
		sensorManager 	= (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without a proximity sensor; registration in onResume checks for that.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}


	@Override
	public void onResume() {
		super.onResume();	
		Log.i(APP_TAG, "onResume IncomingCallActivity");
		
		displayMetrics 		= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// Same reference width as the layout values: a 720 px wide screen gives 0.667, so each
		// size below shrinks by that factor.
		displayScale = displayWidth / 1080.0f;
		
		// get preferences
		SharedPreferences prefs 	= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Without a stored choice, the string form of the system default ringtone URI is used.
		String userRingtone 		= prefs.getString("app_prefs_general_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		Boolean vibrateOnCall 		= prefs.getBoolean("app_prefs_general_vibrate", false);
		muteRingtone 				= prefs.getBoolean("app_prefs_general_mute", true);
		useProximitySensor 			= prefs.getBoolean("app_prefs_general_proximity", true);
		// A value of -1 means the call was already accepted, so the preference is not read again
		// and no repeat can be scheduled.
		if (repeateCall != -1) {
			repeateCall 			= MyHelper.getPrefsStringToInt(prefs.getString("app_prefs_general_repeate", "0"));
		}
		hangupCall 					= MyHelper.getPrefsStringToInt(prefs.getString("app_prefs_general_hangup", "0"));
		
		// hangup on timeout
		if (hangupTimer == null) {
			final Handler handler 	= new Handler();
			TimerTask hangupTimerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the view changes are posted to
					// the main thread through this Handler.
					handler.post(new Runnable() {
						public void run() {
							// If the call was accepted before the timeout, the tick does nothing.
							if (!isCallAccepted) {
								isCallHanguped = true;
								tvStatus.setText(getResources().getString(R.string.call_status_missed));
								declineCall();
							}
						}
					});
				}
			};		
			hangupTimer = new Timer();
			// A setting of 20 gives a delay of 20,000 to 20,499 ms; a setting below 1 gives a
			// fallback of 300,000 ms (5 minutes).
			hangupTimer.schedule(hangupTimerTask, (hangupCall >= 1 ? hangupCall * 1000 + random.nextInt(500) : 300000));
		}
		
		
		// get caller data
		SharedPreferences prefs2 	= getSharedPreferences("app_prefs", Activity.MODE_PRIVATE);
		String callerPicture 		= prefs2.getString("callerPicture", null);
		String callerName 			= prefs2.getString("callerName", "");
		// An empty stored name shows "unknown", and an empty number is replaced by three spaces
		// below.
		if (callerName.length() == 0) {
			callerName 				= "unknown";
		}
		String callerPhone 			= prefs2.getString("callerPhone", "");
		if (callerPhone.length() == 0) {
			callerPhone 			= "   ";
		}

		// adjust style and text settings
		rlPhonecall 		= (RelativeLayout) findViewById(R.id.rlPhonecall);
		rlPhonecall.setVisibility(View.VISIBLE);
		llTopOverlay 		= (LinearLayout) findViewById(R.id.llTopOverlay);
		llBottom 			= (LinearLayout) findViewById(R.id.llBottom);
		tvStatus 			= (TextView) findViewById(R.id.tvStatus);
		tvStatus.setText(getResources().getString(R.string.call_status_incoming));
		tvCallerName 		= (TextView) findViewById(R.id.tvCallerName);
		tvCallerName.setText(callerName);
		tvCallerPhone 		= (TextView) findViewById(R.id.tvCallerPhone);
		tvCallerPhone.setText(callerPhone);
		ivCallerPicture 	= (ImageView) findViewById(R.id.ivCallerPicture);
		// The picture is made square at the display width; see getCallerPicture.
		ivCallerPicture.setImageBitmap(getCallerPicture(callerPicture));
		ivCallAccept 		= (ImageView) findViewById(R.id.ivCallAccept);
		ivCallDecline 		= (ImageView) findViewById(R.id.ivCallDecline);
		
		llTopOverlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
		tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64.0f * displayScale);
		tvStatus.setPadding(0, 0, (int)(25.0f * displayScale), (int)(25.0f * displayScale));	
		tvCallerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 116.0f * displayScale);
		tvCallerName.setPadding((int)(40.0f * displayScale), (int)(30.0f * displayScale), (int)(5.0f * displayScale), (int)(10.0f * displayScale));
		tvCallerPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, 82.0f * displayScale);
		tvCallerPhone.setPadding((int)(40.0f * displayScale), 0, (int)(5.0f * displayScale), (int)(60.0f * displayScale));
		
		// scale accept a. decline buttons
		int callButtonSizes = (int)(352.0f * displayScale);
		// At 1080 × 1920 and scale 1.0, each button is 352 px, so the margin is (1080 − 704) / 4 −
		// 50 = 44 px on each side.
		int callButtonMarginHorizontal = (int) ( (displayWidth - (callButtonSizes * 2.0F)) / 4.0F - 50.0F * displayScale );
		// The height left after a square of the display width and one row of buttons, halved:
		// (1920 − 1080 − 352) / 2 = 244 px.
		int callButtonMarginVertical = (int) ( (displayHeight - displayWidth - (callButtonSizes)) / 2.0F );
		
        LinearLayout.LayoutParams llParams =
        		new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One params object is shared by both buttons, so changing it changes both.
        llParams.setMargins(callButtonMarginHorizontal, 0, callButtonMarginHorizontal, callButtonMarginVertical);	
        
        Bitmap bmp_accept = BitmapFactory.decodeResource(getResources(), R.drawable.call_answer_01);
        Bitmap bmp_decline = BitmapFactory.decodeResource(getResources(), R.drawable.call_decline_01);
        ivCallAccept.setImageBitmap(Bitmap.createScaledBitmap(bmp_accept, callButtonSizes, callButtonSizes, true));
        ivCallAccept.setLayoutParams(llParams);
        ivCallDecline.setImageBitmap(Bitmap.createScaledBitmap(bmp_decline, callButtonSizes, callButtonSizes, true));
        ivCallDecline.setLayoutParams(llParams);
        
        // register proximity sensor
		if (sensorManager != null && proximitySensor != null) {
			// Registered on every resume and unregistered in onStop.
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		}		
		
		// mute ringtone
		if (muteRingtone == true) {
			if (audioManager == null) {
				audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			}
			if (audioManagerOldRingerMode == -1) {
				// Captured before switching to silent, so onStop can put it back.
				audioManagerOldRingerMode = audioManager.getRingerMode();
			}
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		}
		
		// set up ringtone, only while the call still rings
		if (userRingtone.length() >= 1 && !isCallAccepted && !isCallDeclined) {
			if (mediaPlayer == null) {
				try {
					Log.d(APP_TAG, "(try) set ringtone: " + userRingtone);
					// MediaPlayer.create returns null rather than throwing when it cannot prepare
					// the file; the player then stays null and nothing plays. A thrown exception
					// falls back to the default ringtone.
					mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(userRingtone));
				} catch (Exception e) {
					Log.e(APP_TAG, "mediaPlayer-File: " + e);
					try {
						mediaPlayer = MediaPlayer.create(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
					} catch (Exception e2) {
						Log.e(APP_TAG, "mediaPlayer-DefaultFile: " + e2);
						mediaPlayer = null;
					}
				}	
			}
	
			if (mediaPlayer!= null && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				// Looping is switched on after start, so the ringtone repeats until stop.
				mediaPlayer.setLooping(true);
			}
		}
		
		// set up vibrator, only while the call still rings
		if (vibrateOnCall == true && !isCallAccepted && !isCallDeclined) {
			
			// get the Vibrator service
			if (vibrator == null) {
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			} else {
				// We need to reset vibration.
				vibrator.cancel();
			}
			
			// With repeat index 0 the pattern starts again from the beginning: 750 ms on, 1500 ms
			// off, a cycle of 2250 ms until cancel.
			long[] vibratePattern = new long[3];
			vibratePattern[0] = 0; // Delay before start
			vibratePattern[1] = 750; // Vibrate
			vibratePattern[2] = 1500;  // Sleep
			
			// Vibrate indefinitely
			vibrator.vibrate(vibratePattern, 0);
		}

		// set up call buttons
		ivCallAccept.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				acceptCall();
			}
		});

		ivCallDecline.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// After acceptance this button hangs up, and the status keeps the last duration
				// text because the duration timer stops in declineCall.
				if (!isCallAccepted) {
					tvStatus.setText(getResources().getString(R.string.call_status_decline));
				}
				declineCall();
			}
		});		
	}	


	@Override
	public void onPause() {
		super.onPause();	
		Log.i(APP_TAG, "onPause IncomingCallActivity");
	}


	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop IncomingCallActivity");
		// unregister proximity sensor
		if (sensorManager != null) {
			// Removes this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
		}

		// unmute ringtone (restore previous ringtone setting)
		if (muteRingtone == true) {
			if (audioManager == null) {
				audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			}
			// Puts back the recorded mode only if the current mode differs from it.
			if (audioManagerOldRingerMode >= 0 && audioManager.getRingerMode() != audioManagerOldRingerMode) {
				audioManager.setRingerMode(audioManagerOldRingerMode);
			} else if ((audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) && (audioManager.getRingerMode() != audioManagerOldRingerMode)) {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		}

		// stop vibrator
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}

		// stopping the ringtone if playing, then releasing the player; onResume creates a new one
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// Stopped first if playing, then released in either case, so a paused or stopped
			// player is freed as well.
			mediaPlayer.setLooping(false);
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}	
	}	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy IncomingCallActivity");
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState IncomingCallActivity");
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState IncomingCallActivity");
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// this method must be overriden
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		// Acts only if the preference allows it and the call has been accepted.
		if (useProximitySensor && isCallAccepted) {
			// remove call screen if user near the sensor
			if (rlPhonecall.getVisibility() == View.VISIBLE && event.values[0] == 0) {
				Log.d(APP_TAG, "onSensorChanged(v=" + Float.toString(event.values[0]) + ")");
				rlPhonecall.setVisibility(View.GONE);
			} else if (rlPhonecall.getVisibility() == View.GONE && event.values[0] > 0) {
				Log.d(APP_TAG, "onSensorChanged(v=" + Float.toString(event.values[0]) + ")");
				rlPhonecall.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the call the same way as the decline button, but with the repeat switched
			// off; it returns false because only other keys set eventHandled.
			repeateCall = 0; // disable repeating calls
			if (!isCallAccepted) {
				tvStatus.setText(getResources().getString(R.string.call_status_decline));
			}
			declineCall();
		} else {
			eventHandled = super.onKeyDown(keyCode, event);
		}
		return eventHandled;
	}
	
    
    private Bitmap getCallerPicture(String filename) {
    	Log.d(APP_TAG, "getCallerPicture(f="+ filename + ")");
    	// Square of the display width, e.g. 1080 × 1080 px on a 1080 px wide screen.
    	int bitmapSize 	= displayWidth;
    	Bitmap bitmap 	= null;
    	
    	// check file
    	if (filename != null) {
	    	File file 	= new File(filename);
	    	// A null name, a missing file, or a null result from samplePicture all lead to the
	    	// default picture below.
	    	if (file.exists()) {	
	    		// prepare bitmap
	    		bitmap 	= myHelper.samplePicture(filename, bitmapSize, bitmapSize, true);
	    	}
    	}
    	// if picture ressource could not be decoded, use default picture
    	if (bitmap == null) {
    		bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.contact_default_light);    		
    		// The default resource is scaled to the same square size as a user picture.
    		bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize, true);
    	}
    	
    	return bitmap;        
    }

    
    private void acceptCall() {
    	Log.i(APP_TAG, "acceptCall()");
		// A second tap, or a call after the first, does nothing.
		if (!isCallAccepted) {
			isCallAccepted = true;

			// stopping the ringtone
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.setLooping(false);
				mediaPlayer.stop();
			}

			// stop vibrator
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}

			// Blocks any repeat: onResume won't reload the setting, and declineCall checks for 1
			// or more.
			repeateCall = -1;
			// cancel timers
			if (hangupTimer != null) {
				// The cancelled timer stays assigned, so onResume does not create a new hang-up
				// timer.
				hangupTimer.cancel();
			}
			
			// hide accept button
			llTopOverlay.setBackgroundColor(Color.argb(160, 99, 163, 22));
			ivCallAccept.setVisibility(View.GONE);

			// show/start call timer
			if (callDuarationTimer == null) {
				final Handler handler = new Handler();
				final long acceptCallTime = System.currentTimeMillis();
				// The elapsed time is formatted as minutes and seconds: 75,000 ms shows as
				// "01:15".
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
				// The elapsed time is a duration, not a clock time: formatted in UTC so that no zone offset is added.
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				TimerTask callDuarationTimerTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								tvStatus.setText(simpleDateFormat.format(new Date(System.currentTimeMillis() - acceptCallTime)));
							}
						});
					}
				};
				
				callDuarationTimer = new Timer();
				// The first tick runs at once, then one every 200 ms, so the shown seconds lag by
				// at most 200 ms.
				callDuarationTimer.schedule(callDuarationTimerTask, 0, 200);
			}		
		}
	}

	private void declineCall() {
		Log.i(APP_TAG, "declineCall()");
		// Only the first call does anything; later back presses, taps or timeouts are ignored.
		if (!isCallDeclined) {
			isCallDeclined = true;

			// stopping the ringtone
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.setLooping(false);
				mediaPlayer.stop();
			}

			// stop vibrator
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}

			// cancel timers
			if (hangupTimer != null) {
				hangupTimer.cancel();
			}
			// The duration timer exists only after acceptance, so it is cancelled only then.
			if (isCallAccepted && callDuarationTimer != null) {
				callDuarationTimer.cancel();
			}

			// hide accept button
			llTopOverlay.setBackgroundColor(Color.argb(160, 174, 30, 12));
			ivCallAccept.setVisibility(View.GONE);

			// A setting of 5 gives 300,000 ms plus 0 to 9,999 ms, used both as the first delay and
			// as the interval.
			if (repeateCall >= 1) {
				// create random repeate time: repeateCall + (0 to 9999 ms)
				int randomInt = random.nextInt(10000);
				
				Log.i(APP_TAG, "repeate the call in " + Integer.toString(repeateCall) + " minutes");
				Intent alarmIntent = new Intent(this, AlarmReceiver.class);		
				// Request code 0 with an intent for AlarmReceiver; AlarmReceiver rebuilds the
				// PendingIntent with the same code when it fires.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP is wall-clock time and wakes the device; the inexact form lets the
				// system shift each trigger.
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + (repeateCall * 60 * 1000 + randomInt), repeateCall * 60 * 1000 + randomInt,
						pendingIntent);
			}
			
			// finishing the call window after a few seconds
			final Handler handler 	= new Handler();
			TimerTask finishTimerTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// The task is sent to the background before the activity finishes.
							moveTaskToBack(true);
							finish();
						}
					});
				}
			};		
			
			Timer finishTimer = new Timer();
			// A missed call stays visible for 3000 ms, while a declined or ended call stays for
			// 2500 ms.
			finishTimer.schedule(finishTimerTask, isCallHanguped ? 3000 : 2500);
		}
	}
}
