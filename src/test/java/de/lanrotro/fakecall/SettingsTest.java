/*
 * Robolectric tests that reach the settings screen the way a user does, from the main screen's
 * settings icon, and check both its stored defaults and their effect on the call screen. Each test
 * gets a fresh PrefsActivity from openSettings, and the about entry is followed into AboutActivity
 * and closed with back.
 */
package de.lanrotro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The android.preference classes used here are deprecated on current Android, hence the warning
 * suppression below.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

	/**
	 * Robolectric only records started activities and does not run them, so the recorded intent is
	 * checked and then passed to buildActivity to create the screen.
	 */
	private static PrefsActivity openSettings() {
		MainActivity main = MainActivityTest.launch();
		main.findViewById(R.id.ivNavSettings).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
	}

	@Test
	public void settingsHoldTheCallScreenPreferencesItReads() {
		PrefsActivity settings = openSettings();
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertTrue(screen.findPreference("app_prefs_general_ringtone") instanceof RingtonePreference);
		CheckBoxPreference vibrate = (CheckBoxPreference) screen.findPreference("app_prefs_general_vibrate");
		// Out of the box vibrate is off, mute and proximity are on, and both list preferences hold
		// "0".
		assertFalse(vibrate.isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("app_prefs_general_mute")).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("app_prefs_general_proximity")).isChecked());
		assertEquals("0", ((ListPreference) screen.findPreference("app_prefs_general_repeate")).getValue());
		assertEquals("0", ((ListPreference) screen.findPreference("app_prefs_general_hangup")).getValue());

		// Vibrate is checked before the call screen is built, so the vibrator running shows that
		// IncomingCallActivity reads the stored setting during setup.
		vibrate.setChecked(true);
		IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		call.finish();
	}

	@Test
	public void aboutEntryOpensAboutScreenAndBackCloses() {
		PrefsActivity settings = openSettings();
		Preference about = settings.getPreferenceScreen().findPreference("app_prefs_about");
		// The click only records an intent on the settings activity, which is read back below.
		about.performClick(settings.getPreferenceScreen());
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.about_title), MainActivityTest.text(activity, R.id.tvTitle));
		assertEquals(activity.getString(R.string.about_text), MainActivityTest.text(activity, R.id.tvAbout));
		MainActivityTest.pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
