/*
 * Robolectric tests for the incoming-call screen. Each test seeds the default settings and the
 * caller entries in app_prefs, builds IncomingCallActivity, and checks its views, the shadow media
 * player, the vibrator, the ringer mode and the alarms the call schedules. Timing checks use the
 * wall clock: the helpers sleep real time and then idle the main looper. Before each test the
 * ringtone setting is pointed at a source the shadow player knows, and a create listener captures
 * the player the activity makes.
 */
package de.lanrotro.fakecall;

import static de.lanrotro.fakecall.MainActivityTest.appPrefs;
import static de.lanrotro.fakecall.MainActivityTest.idle;
import static de.lanrotro.fakecall.MainActivityTest.text;
import static de.lanrotro.fakecall.TimerAndAlarmTest.nextAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

	/**
	 * Set as the ringtone setting before every test and registered with ShadowMediaPlayer, so the
	 * activity's player can prepare and play it.
	 */
	private static final String RINGTONE = "content://media/internal/audio/media/12";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The default shared preferences hold the settings keys. Caller data lives in app_prefs
	 * instead, reached through appPrefs().
	 */
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private MediaPlayer player;

	@Before
	public void ringtone() {
		settings.edit().putString("app_prefs_general_ringtone", RINGTONE).commit();
		// MediaInfo gives the source a 30000 ms duration and no preparation delay; the
		// registration lets the shadow player accept this data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The activity creates its own player, so the listener keeps the one it made for the
		// asserts.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	private ActivityController<IncomingCallActivity> ring() {
		return Robolectric.buildActivity(IncomingCallActivity.class).setup();
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private AudioManager audio() {
		return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	private static void waitMillis(long millis) throws InterruptedException {
		idleAt(System.currentTimeMillis() + millis);
	}

	/** Runs, at that time, what the call's timers posted to the main thread. */
	private static void idleAt(long time) throws InterruptedException {
		// Math.max stops a target time that has already passed from giving Thread.sleep a negative
		// value, which it rejects. In that case the looper is idled at once.
		Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
		idle();
	}

	@Test
	public void ringingShowsCallerPlaysLoopingRingtoneVibratesAndSilencesTheRinger() throws Exception {
		String picture = MainActivityTest.picture(folder, "caller.png");
		appPrefs().edit().putString("callerName", "Alice").putString("callerPhone", "0301234")
				.putString("callerPicture", picture).commit();
		settings.edit().putBoolean("app_prefs_general_vibrate", true).commit();
		// The ringer starts in vibrate mode, so the later check shows that the activity restores
		// the mode it found rather than a fixed one.
		audio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		ActivityController<IncomingCallActivity> controller = ring();
		IncomingCallActivity call = controller.get();
		assertEquals(call.getString(R.string.call_status_incoming), text(call, R.id.tvStatus));
		assertEquals("Alice", text(call, R.id.tvCallerName));
		assertEquals("0301234", text(call, R.id.tvCallerPhone));
		assertEquals(picture, MainActivityTest.sourcePath(call, R.id.ivCallerPicture));
		assertEquals(DataSource.toDataSource(app, Uri.parse(RINGTONE)), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertTrue(shadowOf(vibrator()).isVibrating());
		// While ringing, the device ringer is switched to silent even though it started in vibrate
		// mode.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());

		// Leaving the screen must undo both changes: the ringer returns to vibrate and vibration
		// stops.
		controller.pause().stop();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio().getRingerMode());
		assertFalse(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void emptyNameShowsUnknownAndSwitchedOffSettingsLeaveVibratorAndRinger() {
		appPrefs().edit().putString("callerName", "").commit();
		// Mute is off and vibrate is left unset, so neither the vibrator nor the ringer mode may
		// change, while the ringtone still plays.
		settings.edit().putBoolean("app_prefs_general_mute", false).commit();
		IncomingCallActivity call = ring().get();
		assertEquals("unknown", text(call, R.id.tvCallerName));
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
		assertTrue(player.isPlaying());
	}

	@Test
	public void acceptStopsRingingCountsTheCallAndProximityHidesTheScreen() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		// Vibration is on so that accepting can be seen to stop it.
		settings.edit().putBoolean("app_prefs_general_vibrate", true).commit();
		// a zone half an hour off UTC, where a clock time would show as 30 minutes
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			ActivityController<IncomingCallActivity> controller = ring();
			IncomingCallActivity call = controller.get();
			View screen = call.findViewById(R.id.rlPhonecall);
			// A near reading before the call is accepted leaves the screen visible; proximity
			// hides it only during an accepted call.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
			assertEquals(View.VISIBLE, screen.getVisibility());

			call.findViewById(R.id.ivCallAccept).performClick();
			assertFalse(player.isPlaying());
			assertFalse(shadowOf(vibrator()).isVibrating());
			assertEquals(View.GONE, call.findViewById(R.id.ivCallAccept).getVisibility());
			// About 1.5 s after accepting, the status counts one elapsed second, 00:01.
			waitMillis(1500);
			assertEquals("00:01", text(call, R.id.tvStatus));

			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
			// A reading of 0 hides the whole call layout, and the reading of 5 that follows brings
			// it back.
			assertEquals(View.GONE, screen.getVisibility());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
			assertEquals(View.VISIBLE, screen.getVisibility());

			// the screen goes off and on again during the call: a device's player throws on a start after stop
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			// With ASSERT behaviour the shadow fails on any call invalid for the player's state,
			// so this stop-and-resume cycle fails if resuming restarts the stopped ringtone.
			controller.pause().stop().restart().resume();
			assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
			assertFalse(shadowOf(vibrator()).isVibrating());
		} finally {
			// The default time zone is process wide, so it is put back even when an assert fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void declineShowsStatusRepeatsTheCallAndClosesAfterTwoAndAHalfSeconds() throws Exception {
		// Repeat after 5 minutes, so the alarm below must fire 300000 ms (5 x 60000) after the
		// click, within the run time.
		settings.edit().putString("app_prefs_general_repeate", "5").commit();
		IncomingCallActivity call = ring().get();
		long before = System.currentTimeMillis();
		call.findViewById(R.id.ivCallDecline).performClick();

		assertEquals(call.getString(R.string.call_status_decline), text(call, R.id.tvStatus));
		assertFalse(player.isPlaying());
		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The bounds are taken around the click: at least 300000 ms after the time read before it,
		// and under 310000 ms after the asserts, which leaves 10 s for run time.
		assertTrue(alarm.getTriggerAtMs() >= before + 300000 && alarm.getTriggerAtMs() < System.currentTimeMillis() + 310000);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The screen is still up 2 s after the click and finishing by 2.7 s, which brackets a
		// close delay of about 2.5 s after declining.
		idleAt(before + 2000);
		assertFalse(call.isFinishing());
		idleAt(before + 2700);
		assertTrue(call.isFinishing());
	}

	@Test
	public void backAndHangingUpAnAcceptedCallScheduleNoRepeat() {
		settings.edit().putString("app_prefs_general_repeate", "5").commit();
		IncomingCallActivity back = ring().get();
		// Back on a ringing call shows the decline status but, unlike the decline button,
		// schedules no repeat.
		MainActivityTest.pressBack(back);
		assertEquals(back.getString(R.string.call_status_decline), text(back, R.id.tvStatus));
		assertNull(nextAlarm());

		IncomingCallActivity accepted = ring().get();
		accepted.findViewById(R.id.ivCallAccept).performClick();
		// Decline on an accepted call hangs up instead: the status is not the decline text and no
		// repeat is scheduled.
		accepted.findViewById(R.id.ivCallDecline).performClick();
		assertFalse(accepted.getString(R.string.call_status_decline).equals(text(accepted, R.id.tvStatus)));
		assertNull(nextAlarm());
	}

	@Test
	public void unansweredCallIsMissedAfterTheHangupTimeRepeatsAndClosesAfterThreeSeconds() throws Exception {
		// Hang-up after 1 and repeat after 1. The status must still read incoming at 0.9 s and
		// missed before 3 s, and the alarm interval must be 60000 ms give or take 10000.
		settings.edit().putString("app_prefs_general_hangup", "1").putString("app_prefs_general_repeate", "1").commit();
		long started = System.currentTimeMillis();
		IncomingCallActivity call = ring().get();
		idleAt(started + 900);
		assertEquals(call.getString(R.string.call_status_incoming), text(call, R.id.tvStatus));
		String missed = call.getString(R.string.call_status_missed);
		while (!missed.equals(text(call, R.id.tvStatus)) && System.currentTimeMillis() < started + 3000) waitMillis(20);
		long hungUp = System.currentTimeMillis();
		assertEquals(missed, text(call, R.id.tvStatus));
		assertFalse(player.isPlaying());
		assertEquals(60000, nextAlarm().getIntervalMs(), 10000);
		// A missed call closes between 2.7 s and 3.2 s after it ended, later than a declined one.
		idleAt(hungUp + 2700);
		assertFalse(call.isFinishing());
		idleAt(hungUp + 3200);
		assertTrue(call.isFinishing());
	}
}
