package com.dorlabex.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorlabex.sleeptimer.services.SleeperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private Main main;

	/** Main as Android launches it, with savedTimer set to the given minutes. */
	static ActivityController<Main> launch(long savedMinutes) {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("SETTINGS", 0).edit().putLong("savedTimer", savedMinutes).commit();
		return Robolectric.buildActivity(Main.class).setup();
	}

	/** Taps Start and lets the system start, bind and deliver the start command to the service. */
	static SleeperService start(Main main) {
		main.actionButton.performClick();
		settle();
		SleeperService service = main.sleeperService;
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service.onStartCommand(started, 0, 1);
		return service;
	}

	/** Lets the animations and posted work run. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	static String notificationText(SleeperService service) {
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@After
	public void stopCountdown() {
		if (main != null && main.sleeperService != null) {
			main.sleeperService.onDestroy();
		}
	}

	@Test
	public void launchShowsSavedMinutes() {
		main = launch(45).get();
		assertEquals("45", main.minutesView.getText().toString());
		assertEquals(View.VISIBLE, main.minutesControls.getVisibility());
		assertEquals(View.INVISIBLE, main.circularSlider.getVisibility());
	}

	@Test
	public void startRunsServiceAndStopClearsIt() {
		main = launch(20).get();
		SleeperService service = start(main);
		assertEquals(20L, (long) service.remainingMinutes);
		assertEquals("20 minutes remaining", notificationText(service));
		assertEquals(View.VISIBLE, main.progressBar.getVisibility());
		assertEquals(View.INVISIBLE, main.minutesView.getVisibility());
		assertEquals("Stop", main.actionButton.getText().toString());
		assertEquals(View.VISIBLE, main.resetButton.getVisibility());

		main.actionButton.performClick();
		settle();
		assertEquals("Start", main.actionButton.getText().toString());
		assertEquals(View.VISIBLE, main.minutesView.getVisibility());
		assertEquals(View.INVISIBLE, main.progressBar.getVisibility());
		assertEquals(View.INVISIBLE, main.resetButton.getVisibility());
	}
}
