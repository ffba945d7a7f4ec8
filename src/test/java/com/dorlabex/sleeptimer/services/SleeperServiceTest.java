/*
 * Robolectric tests that drive SleeperService through a whole countdown and check how it shows up
 * in the notification and in Main. Each test calls startTimer, which launches Main and starts the
 * service and sets the two shared fields. The helpers then stand in for the outside world:
 * tickOneMinute runs CountdownTask by hand, and tapAction replays a notification button's intent
 * through onStartCommand. The tests then read the service's remainingMinutes and Robolectric's
 * shadows of audio, Bluetooth, Wi-Fi, keyguard and the service itself. stopCountdown runs after
 * every test and uses service, so a test that never calls startTimer leaves it null.
 */
package com.dorlabex.sleeptimer.services;

import static com.dorlabex.sleeptimer.MainTest.launch;
import static com.dorlabex.sleeptimer.MainTest.settle;
import static com.dorlabex.sleeptimer.MainTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;
import com.dorlabex.sleeptimer.permissions.AdminReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import countdown.CountdownTask;

@RunWith(RobolectricTestRunner.class)
public class SleeperServiceTest {

	/**
	 * The Robolectric application: the same instance whose preferences and system services the
	 * service reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private Main main;
	private SleeperService service;

	private void startTimer(long minutes) {
		main = launch(minutes).get();
		service = start(main);
	}

	/** Runs a minute's worth of ticks, as the service's Timer does every 2 s. */
	private void tickOneMinute() {
		// Runs the task on the test thread with no Timer, so the test decides exactly how many
		// ticks happen.
		CountdownTask countdown = new CountdownTask(service);
		// At the 2 s period, 30 ticks make up the 60 s that lower remainingMinutes by one, as
		// minuteOfTicksCountsOneDown shows (3 becomes 2).
		for (int tick = 0; tick < 30; tick++) {
			countdown.run();
		}
		// Comes after the ticks and before any assertion, so the test sees what the ticks handed
		// over to Main.
		settle();
	}

	/** Sends the notification action's intent, as a tap on it does. */
	private void tapAction(int index) {
		// The notification most recently passed to startForeground; its actions are in button
		// order.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The intent saved inside the action's PendingIntent goes straight to onStartCommand with
		// flags 0 and start id 2. Index 0 extends the timer and index 1 clears it.
		service.onStartCommand(shadowOf(notification.actions[index].actionIntent).getSavedIntent(), 0, 2);
	}

	@After
	public void stopCountdown() {
		// Runs even when an assertion fails, so the countdown does not carry over into the next
		// test.
		service.onDestroy();
	}

	@Test
	public void minuteOfTicksCountsOneDown() {
		startTimer(3);
		tickOneMinute();
		assertEquals(2L, (long) service.remainingMinutes);
		// The countdown notification is read back by id 1.
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("2 minutes remaining",
				shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("2 minutes remaining", main.statusView.getText().toString());
	}

	@Test
	public void notificationExtendsAndClears() {
		startTimer(10);
		// Extending with default settings adds 5 minutes: 10 becomes 15.
		tapAction(0);
		assertEquals(15L, (long) service.remainingMinutes);
		// Clearing stops the countdown. After settle, Main's button is back to offering Start.
		tapAction(1);
		settle();
		assertEquals("Start", main.actionButton.getText().toString());
	}

	@Test
	public void shakeHoldsWithAPopOnlyWhenSwitchedOn() {
		// Registers the pop sound's resource URI with a 200 ms duration and no preparation delay.
		// Without this the shadow player could not prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dorlabex.sleeptimer/" + R.raw.pop),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		final List<ShadowMediaPlayer> pops = new ArrayList<>();
		// Collects the shadow of every MediaPlayer the service creates. pops.get(0) is the pop
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> pops.add(shadow));
		startTimer(10);
		// With shake_to_extend unset, a shake leaves the pop player only prepared and never
		// started.
		service.OnShake();
		assertEquals(ShadowMediaPlayer.State.PREPARED, pops.get(0).getState());

		// commit writes synchronously, so the next OnShake already sees the switch on and the
		// 15-minute extension.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shake_to_extend", true)
				.putString("extension_time", "15").commit();
		service.OnShake();
		assertEquals(ShadowMediaPlayer.State.STARTED, pops.get(0).getState());
		// The shake plays the pop but leaves the remaining time at 10.
		assertEquals(10L, (long) service.remainingMinutes);
		tapAction(0);
		// Extending now uses extension_time: 10 + 15 = 25.
		assertEquals(25L, (long) service.remainingMinutes);
	}

	@Test
	public void endFadesMusicTurnsDevicesOffLocksAndStops() {
		// Turns on all four end actions in the SETTINGS file that the service reads.
		context.getSharedPreferences("SETTINGS", 0).edit().putBoolean("music", true).putBoolean("bt", true)
				.putBoolean("wifi", true).putBoolean("screen", true).commit();
		// Without these permissions Robolectric would not let the service change the Wi-Fi state.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE",
				"android.permission.CHANGE_WIFI_STATE");
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		DevicePolicyManager admin = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Makes AdminReceiver an active device admin, so the service is able to lock the screen.
		shadowOf(admin).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
		startTimer(1);

		tickOneMinute();
		// The volume is back at 3 after the end, so fading leaves the stream at the level it
		// started from.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(wifi.isWifiEnabled());
		assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("Start", main.actionButton.getText().toString());
	}

	@Test
	public void endAfterExtendingWithoutDeviceAdminAsksForItAndStillStops() {
		// Music is turned off so fading plays no part in this end.
		context.getSharedPreferences("SETTINGS", 0).edit().putBoolean("music", false).commit();
		startTimer(1);
		// One minute plus the 5-minute extension gives 6, which the loop below ticks through.
		tapAction(0);
		// The end still arrives after six ticked minutes with this flag set.
		service.setCountdownPaused(true);
		for (int minute = 0; minute < 6; minute++) {
			tickOneMinute();
		}
		// With no active admin the screen stays unlocked. Instead, Main is sent the request to add
		// one.
		assertFalse(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Ending also takes the service out of the foreground, which removes its notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("Start", main.actionButton.getText().toString());
	}
}
