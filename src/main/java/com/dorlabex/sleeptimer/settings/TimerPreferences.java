/*
 * Settings screen built entirely from the timer_preferences XML. The values it saves go to the
 * default SharedPreferences that PreferenceHelper reads.
 */
package com.dorlabex.sleeptimer.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dorlabex.sleeptimer.R;

/**
 * Shake to extend, and how many minutes an extension adds.
 */
public class TimerPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.timer_preferences);
	}
}
