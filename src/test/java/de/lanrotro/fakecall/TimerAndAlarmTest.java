/*
 * Robolectric tests for the fake-call timer: each preset button on TimerSettingsActivity schedules
 * a repeating wake-up alarm aimed at AlarmReceiver, shows a toast and closes, while taps in the
 * first two seconds are ignored. openTimer reaches the screen through the main screen,
 * waitTwoSeconds lets the ignore window pass, and nextAlarm reads the next alarm from the shadow
 * AlarmManager. The last test fires the stored alarm intent by hand.
 */
package de.lanrotro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerAndAlarmTest {

	/**
	 * BUTTONS and LABELS are parallel arrays: index i is the same preset in both, and the minutes
	 * array in the first test follows the same order.
	 */
	static final int[] BUTTONS = { R.id.ivButtonTime01, R.id.ivButtonTime02, R.id.ivButtonTime03, R.id.ivButtonTime04,
			R.id.ivButtonTime05, R.id.ivButtonTime06, R.id.ivButtonTime07, R.id.ivButtonTime08, R.id.ivButtonTime09,
			R.id.ivButtonTime10 };
	static final int[] LABELS = { R.string.buttonTime01, R.string.buttonTime02, R.string.buttonTime03, R.string.buttonTime04,
			R.string.buttonTime05, R.string.buttonTime06, R.string.buttonTime07, R.string.buttonTime08, R.string.buttonTime09,
			R.string.buttonTime10 };

	static TimerSettingsActivity openTimer() {
		MainActivity main = MainActivityTest.launch();
		main.findViewById(R.id.ivNavFakeCall).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TimerSettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TimerSettingsActivity.class, intent).setup().get();
	}

	/** Waits out the two seconds after the newest timer screen opened, in which taps do nothing. */
	static void waitTwoSeconds() throws InterruptedException {
		// Whole seconds are compared, so the wait lasts between one and two real seconds: called
		// at 10.9 s, opened is 10 and the loop ends at 12.0 s, 1.1 s later.
		long opened = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 < opened + 2) Thread.sleep(50);
	}

	static ScheduledAlarm nextAlarm() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	@Test
	public void eachPresetSetsItsRepeatingAlarmShowsToastAndCloses() throws InterruptedException {
		int[] minutes = { 1, 2, 5, 10, 15, 20, 25, 30, 45, 60 };
		TimerSettingsActivity[] screens = new TimerSettingsActivity[BUTTONS.length];
		// All ten screens are opened before one shared wait, so the two-second window passes once
		// instead of ten times.
		for (int i = 0; i < BUTTONS.length; i++) screens[i] = openTimer();
		waitTwoSeconds();
		for (int i = 0; i < BUTTONS.length; i++) {
			String label = screens[i].getString(LABELS[i]);
			// Sixty minutes is labelled as one hour. Other presets start with the number, e.g. 5
			// gives the prefix "5 minute", which also matches a plural.
			assertTrue(label, label.startsWith(minutes[i] == 60 ? "1 hour" : minutes[i] + " minute"));
			assertNotNull(((ImageView) screens[i].findViewById(BUTTONS[i])).getDrawable());

			long before = System.currentTimeMillis();
			screens[i].findViewById(BUTTONS[i]).performClick();
			ScheduledAlarm alarm = nextAlarm();
			// For the 15-minute preset the period is 15 * 60000 = 900000 ms, used both as the
			// repeat interval and as the offset of the first trigger.
			long period = minutes[i] * 60000L;
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(period, alarm.getIntervalMs());
			assertTrue(alarm.getTriggerAtMs() >= before + period && alarm.getTriggerAtMs() <= System.currentTimeMillis() + period);
			assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// The expected toast is the call_timeractivated text with [TIMESECONDS] replaced by
			// the minute count. The label only serves as the failure message.
			assertEquals(label, screens[i].getString(R.string.call_timeractivated).replace("[TIMESECONDS]", Integer.toString(minutes[i])),
					ShadowToast.getTextOfLatestToast());
			assertTrue(screens[i].isFinishing());
		}
	}

	@Test
	public void tapsInTheFirstTwoSecondsSetNothingAndBackIsSwallowed() {
		TimerSettingsActivity timer = openTimer();
		timer.findViewById(R.id.ivButtonTime01).performClick();
		assertNull(nextAlarm());
		assertFalse(MainActivityTest.pressBack(timer));
		assertFalse(timer.isFinishing());
	}

	@Test
	public void alarmStartsTheCallAsNewTaskAndCancelsItsIntent() throws InterruptedException {
		TimerSettingsActivity timer = openTimer();
		waitTwoSeconds();
		timer.findViewById(R.id.ivButtonTime01).performClick();
		PendingIntent operation = nextAlarm().operation;

		Context app = RuntimeEnvironment.getApplication();
		// The receiver is called directly with the alarm's saved intent, as if the alarm had gone
		// off.
		new AlarmReceiver().onReceive(app, shadowOf(operation).getSavedIntent());
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(operation).isCanceled());
	}
}
