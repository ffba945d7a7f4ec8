/*
 * Stateless time helpers. format gives a zero-padded 24-hour time, so 7 and 5 give 07:05.
 * minutesUntil counts whole minutes from the current clock to a given minute of the day.
 */
package utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * In set-by-time mode Main keeps the chosen time of day in timerValue, as minutes after midnight
 * (hour * 60 + minute); minutesUntil reads it back from there.
 */
public class TimeFormatter {

	public static String format(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/**
	 * Whole minutes from now to the next time the clock shows that time of day, which is tomorrow
	 * once it has passed today.
	 */
	public static long minutesUntil(long minuteOfDay) {
		Calendar now = Calendar.getInstance();
		Calendar end = (Calendar) now.clone();
		end.set(Calendar.HOUR_OF_DAY, (int) (minuteOfDay / 60));
		end.set(Calendar.MINUTE, (int) (minuteOfDay % 60));
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		// A target equal to now also moves to tomorrow, because !after includes equality. A target
		// exactly at now therefore gives 1440.
		if (!end.after(now)) {
			end.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Integer division drops the partial minute, so 89 min 40 s returns 89. restartCountdown
		// adds 1 to count it.
		return (end.getTimeInMillis() - now.getTimeInMillis()) / 60000;
	}
}
