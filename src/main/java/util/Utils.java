/*
 * Static holder of shared values: the two halves of the config address, two links taken from the
 * loaded config, the splash card colours, a fixed typeface, and a helper that saves one string to
 * the default SharedPreferences. The fields are mutable statics with no locking, so all readers
 * and writers in the process share one copy.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class Utils {

	/**
	 * The two halves of the config address, as StringCodec hides them. Their hidden values are not
	 * in this source, so the address cannot be built.
	 */
	public static String urlPrefix = "";
	public static String urlSuffix = "";

	/** Links that the last loaded config names. */
	public static String privacyLink;
	public static String acLink;

	/** The splash cards' backgrounds, one for each position. */
	public static List<Integer> itemBackgrounds = Arrays.asList(
			android.R.color.holo_blue_light,
			android.R.color.holo_green_light,
			android.R.color.holo_orange_light,
			android.R.color.holo_purple,
			android.R.color.holo_red_light,
			android.R.color.darker_gray);

	/**
	 * Ignores the context and always returns the system sans-serif face.
	 */
	public static Typeface getTypeface(Context context) {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	public static void saveString(Context context, String key, String value) {
		// apply writes to disk in the background, but a read in the same process right after
		// already sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}
}
