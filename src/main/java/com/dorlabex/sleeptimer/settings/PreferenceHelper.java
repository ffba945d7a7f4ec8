/*
 * Thin reader over the default SharedPreferences that returns a value by key with a fallback.
 */
package com.dorlabex.sleeptimer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the timer preferences that TimerPreferences sets: shake_to_extend and extension_time.
 */
public class PreferenceHelper {

	private final SharedPreferences preferences;

	public PreferenceHelper(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/** A list preference stores its choice as text. */
	public int getInt(String key, int defaultValue) {
		// The stored string is parsed, so "10" gives 10. When the key is absent, the default is
		// turned into text and parsed back. A non-numeric string throws NumberFormatException.
		return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)));
	}
}
