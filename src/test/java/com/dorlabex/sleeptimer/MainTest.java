/*
 * Robolectric tests that drive Main end to end. launch seeds savedTimer and builds the activity.
 * start taps Start, idles the looper so the service binds, delivers the recorded start intent to
 * onStartCommand by hand, then holds the service's own countdown. Tests then set the service's
 * fields directly and check Main's views, texts and saved preferences. settle runs the fades so
 * that text and visibility set by the listeners can be seen, and stopCountdown destroys the
 * service after each test.
 */
package com.dorlabex.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlabex.sleeptimer.services.SleeperService;
import com.dorlabex.sleeptimer.settings.Actions;
import com.dorlabex.sleeptimer.settings.PreferenceHelper;
import com.dorlabex.sleeptimer.settings.TimerPreferences;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import model.AppItem;
import network.ConfigLoader;
import utils.TimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main main;

	/** Main as Android launches it, with savedTimer set to the given minutes. */
	public static ActivityController<Main> launch(long savedMinutes) {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the value is in place before setup runs onCreate.
		context.getSharedPreferences("SETTINGS", 0).edit().putLong("savedTimer", savedMinutes).commit();
		// setup takes the activity through create, start and resume, as a normal launch does.
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** Taps Start, and lets the system start and bind the service and deliver its start command. */
	public static SleeperService start(Main main) {
		main.actionButton.performClick();
		settle();
		SleeperService service = main.sleeperService;
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		service.onStartCommand(started, 0, 1);
		// The service's own countdown holds, so that only a test's ticks count.
		service.setCountdownPaused(true);
		return service;
	}

	/** Lets the animations and posted work run. */
	public static void settle() {
		// Three seconds of main-looper time lets the queued fades end and their listeners run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static String notificationText(SleeperService service) {
		// Reads the text of the notification the service last put in the foreground.
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@After
	public void stopCountdown() {
		if (main != null && main.sleeperService != null) {
			// Calling onDestroy directly lets the service's own cleanup run before the next test.
			main.sleeperService.onDestroy();
		}
	}

	@Test
	public void launchShowsSavedMinutes() {
		main = launch(45).get();
		// Default minutes mode: the number and its buttons are visible, and the slider stays
		// hidden.
		assertEquals("45", main.minutesView.getText().toString());
		assertEquals(View.VISIBLE, main.minutesControls.getVisibility());
		assertEquals(View.INVISIBLE, main.circularSlider.getVisibility());
	}

	@Test
	public void startRunsServiceAndStopClearsIt() {
		main = launch(20).get();
		SleeperService service = start(main);
		// The 20 saved minutes carry over as the service's remaining minutes.
		assertEquals(20L, (long) service.remainingMinutes);
		assertEquals("20 minutes remaining", notificationText(service));
		assertEquals(View.VISIBLE, main.progressBar.getVisibility());
		assertEquals(View.INVISIBLE, main.minutesView.getVisibility());
		assertEquals("Stop", main.actionButton.getText().toString());
		assertEquals(View.VISIBLE, main.resetButton.getVisibility());

		// A second tap on the same button now acts as Stop.
		main.actionButton.performClick();
		settle();
		assertEquals("Start", main.actionButton.getText().toString());
		assertEquals(View.VISIBLE, main.minutesView.getVisibility());
		assertEquals(View.INVISIBLE, main.progressBar.getVisibility());
		assertEquals(View.INVISIBLE, main.resetButton.getVisibility());
	}
	@Test
	public void buttonsOpenActionsAndTimerPreferences() {
		main = launch(30).get();
		main.findViewById(R.id.actionsButton).performClick();
		assertEquals(Actions.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.timerPreferencesButton).performClick();
		// Builds the preferences screen from the intent Main sent, then sets a list value as a
		// user's pick would. PreferenceHelper reads the stored string back as an int.
		TimerPreferences preferences = Robolectric.buildActivity(TimerPreferences.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((ListPreference) preferences.findPreference("extension_time")).setValue("10");
		assertEquals(10, new PreferenceHelper(main).getInt("extension_time", 5));
	}

	@Test
	public void minutesButtonsChangeAndSaveMinutes() {
		main = launch(2).get();
		View minus = main.findViewById(R.id.minusButton);
		// Two taps from 2: the first gives 1, and the second is held at 1 by the lower bound.
		minus.performClick();
		minus.performClick();
		// settle lets TimeLabelAnimationListener write the text after the fade.
		settle();
		assertEquals("1", main.minutesView.getText().toString());
		main.findViewById(R.id.plusButton).performClick();
		settle();
		assertEquals("2", main.minutesView.getText().toString());
		assertEquals(2L, main.prefs.getLong("savedTimer", 0));
	}

	@Test
	public void timeModeCountsMinutesUntilChosenTime() {
		main = launch(30).get();
		// Clicking the radio button fires the group's change listener, which switches to time
		// mode.
		main.findViewById(R.id.modeTime).performClick();
		assertEquals(View.VISIBLE, main.timePicker.getVisibility());
		assertEquals(View.INVISIBLE, main.minutesView.getVisibility());
		Calendar end = Calendar.getInstance();
		// 90 minutes from now, which may fall on tomorrow's clock.
		end.add(Calendar.MINUTE, 90);
		main.timePicker.setHour(end.get(Calendar.HOUR_OF_DAY));
		main.timePicker.setMinute(end.get(Calendar.MINUTE));
		assertEquals(end.get(Calendar.MINUTE), main.selectedMinute);

		// Starting in time mode shows the end time, formatted as HH:MM, in the end-time view.
		SleeperService service = start(main);
		assertEquals(TimeFormatter.format(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)),
				main.endTimeText.getText().toString());
		assertEquals(View.VISIBLE, main.endTimeView.getVisibility());
		// 89 minutes and some seconds, counted as 90; 89 if the clock turned a minute meanwhile.
		assertTrue(service.remainingMinutes == 90 || service.remainingMinutes == 89);
		// A time that has passed today is tomorrow's.
		end.add(Calendar.MINUTE, -120);
		// The target is now 30 minutes in the past, so 1440 - 30 = 1410, less the dropped seconds,
		// gives 1409, or 1408 if the clock turned a minute.
		long untilTomorrow = TimeFormatter.minutesUntil(end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE));
		assertTrue(untilTomorrow == 1409 || untilTomorrow == 1408);
	}

	@Test
	public void sliderTurnsRoundsAndProgressIntoMinutes() {
		main = launch(30).get();
		// Switching to slider mode shows savedTimer, 30, on the label.
		main.findViewById(R.id.modeSlider).performClick();
		assertEquals("30", main.minutesLabel.getText().toString());
		// 90 degrees is step 7, shown as 7 minutes in the first round.
		touchSlider(90);
		assertEquals("7", main.minutesLabel.getText().toString());
		// In the first round, going back past the top stops at 0, which counts as 1 minute.
		touchSlider(12);
		// From step 1 (12 degrees), 350 degrees would be step 29, but the first-round guard in
		// SeekArc holds it at 0.
		touchSlider(350);
		assertEquals(1L, main.timerValue);
		// Going forward past the top starts a second round.
		touchSlider(200);
		touchSlider(340);
		touchSlider(20);
		assertEquals("31", main.minutesLabel.getText().toString());
		assertEquals(31L, main.prefs.getLong("savedTimer", 0));
	}

	/** Drags the slider's thumb to the angle, in degrees clockwise from the top. */
	private void touchSlider(double degrees) {
		View slider = main.circularSlider;
		double angle = Math.toRadians(degrees);
		// A point on the view's edge circle at that angle: 0 degrees is top centre and 90 is right
		// centre.
		float x = (float) (slider.getWidth() / 2.0 * (1 + Math.sin(angle)));
		float y = (float) (slider.getHeight() / 2.0 * (1 - Math.cos(angle)));
		// A MOVE alone is enough, because SeekArc moves on MOVE as well as DOWN. Without DOWN, no
		// start-tracking call is made.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
	}

	@Test
	public void resetStartsCountdownAgain() {
		main = launch(20).get();
		SleeperService service = start(main);
		// A countdown 15 minutes in (900 / 60) with 5 minutes left.
		service.remainingMinutes = 5L;
		service.elapsed = 900;
		// In minutes mode, reset takes the 20 from timerValue and zeroes elapsed.
		main.resetButton.performClick();
		assertEquals(20L, (long) service.remainingMinutes);
		assertEquals(0, service.elapsed);
		// MainUpdateTask sets statusView directly, so no settle is needed.
		assertEquals("20 minutes remaining", main.statusView.getText().toString());
	}

	@Test
	public void recreatedMainJoinsRunningCountdown() {
		ActivityController<Main> controller = launch(20);
		SleeperService service = start(controller.get());
		// 12 minutes left after 8 minutes (480 / 60).
		service.remainingMinutes = 12L;
		service.elapsed = 480;
		// recreate destroys and rebuilds Main. The new instance binds with flag 0 and finds the
		// running service.
		main = controller.recreate().get();
		settle();
		assertSame(service, main.sleeperService);
		assertEquals(12L, main.timerValue);
		// elapsed is unchanged, so rejoining does not restart the countdown.
		assertEquals(480, service.elapsed);
		assertEquals("12 minutes remaining", main.statusView.getText().toString());
		assertEquals("Stop", main.actionButton.getText().toString());
	}

	@Test
	public void withoutConfigListsStayHiddenAndBackStillExits() {
		main = launch(30).get();
		// With no config loaded, the splash list keeps its GONE state.
		assertEquals(View.GONE, main.findViewById(R.id.splashList).getVisibility());
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// No exit list means the dialog has no custom view.
		assertNull(shadowOf(dialog).getView());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void loadedAppsShowAsSplashAndExitCards() throws Exception {
		main = launch(30).get();
		// org.json's parser accepts the unquoted keys and single-quoted strings used here.
		ArrayList<AppItem> apps = new ConfigLoader().parseApps(new JSONArray(
				"[{application_name:'Rain',application_link:'market://details?id=rain',icon_link:''},"
						+ "{application_name:'Waves',application_link:'market://details?id=waves',icon_link:''}]"));
		// Feeds the same parsed list to both the splash and the exit slots.
		main.onLoaded(apps, false);
		main.onLoaded(apps, true);
		// settle lets the RecyclerView lay out its children before they are counted.
		settle();
		RecyclerView splashList = main.findViewById(R.id.splashList);
		assertEquals(View.VISIBLE, splashList.getVisibility());
		assertEquals(2, splashList.getChildCount());

		main.onBackPressed();
		RecyclerView exitList = (RecyclerView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
		settle();
		assertEquals(2, exitList.getChildCount());
		assertEquals("Waves", ((TextView) exitList.getChildAt(1).findViewById(R.id.txtName)).getText().toString());
		// Tapping the second card opens its app link with ACTION_VIEW.
		exitList.getChildAt(1).findViewById(R.id.cvApp).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=waves", opened.getDataString());
	}
}
