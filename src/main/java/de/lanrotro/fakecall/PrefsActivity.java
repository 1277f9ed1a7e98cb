/*
 * Shows the preference screen built from the prefs XML resource; PreferenceActivity stores each
 * changed value under that preference's key without further code here.
 */
package de.lanrotro.fakecall;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its values land in the default shared preferences, where IncomingCallActivity
 * reads them.
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
