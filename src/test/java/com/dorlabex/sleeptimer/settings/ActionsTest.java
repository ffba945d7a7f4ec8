/*
 * Robolectric tests for the Actions screen, where each end-of-timer action is a row whose
 * SparkButton shows a flag kept in the SETTINGS preferences. On start-up, a stored flag is shown
 * only if its permission or device-admin grant exists; otherwise it is written back as false.
 * Clicking a row either flips the flag or first asks for what it needs: Wi-Fi permissions (request
 * 2), Bluetooth permissions (request 1) or device admin (request 5). The answer then settles the
 * flag. The ad card is filled through the AdLoader stub's setNextAd, and AdminReceiver's flag
 * changes are checked through local broadcasts. To see stored flags applied again, a test builds a
 * fresh activity with launch.
 */
package com.dorlabex.sleeptimer.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlabex.sleeptimer.R;
import com.dorlabex.sleeptimer.permissions.AdminReceiver;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/**
	 * The order matters: the Wi-Fi row must request exactly this array, as assertArrayEquals
	 * checks.
	 */
	private static final String[] WIFI = {"android.permission.CHANGE_WIFI_STATE",
			"android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE"};
	private static final String[] BLUETOOTH = {"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH"};

	/**
	 * The same file Actions reads and writes, so the tests can seed flags before launch and check
	 * them afterwards.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0);

	private Actions launch() {
		// setup takes the activity through create, start and resume, so the start-up checks and
		// the ad load have already run.
		return Robolectric.buildActivity(Actions.class).setup().get();
	}

	private boolean checked(Actions actions, int button) {
		// The SparkButton stub keeps its checked state as the activated flag, so this reads
		// whether a row shows as checked.
		return actions.findViewById(button).isActivated();
	}

	@Test
	public void startUpChecksStoredFlagsWithinPermissions() {
		// All three guarded flags are stored as on, but no permission or admin is granted yet.
		settings.edit().putBoolean("wifi", true).putBoolean("bt", true).putBoolean("screen", true)
				.putBoolean("music", false).commit();
		Actions actions = launch();
		assertFalse(checked(actions, R.id.wifiBtn));
		// Start-up also stores the correction, so the flag reads false even with a default of
		// true.
		assertFalse(settings.getBoolean("wifi", true));
		assertFalse(checked(actions, R.id.btBtn));
		assertFalse(settings.getBoolean("bt", true));
		// The stored screen flag alone is not enough: the row is checked only when deviceadmin is
		// also set, as the second launch shows.
		assertFalse(checked(actions, R.id.lockScreenSettingBtn));
		assertFalse(checked(actions, R.id.musicBtn));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WIFI);
		// Granting Wi-Fi alone also needs its stored flag back on, because the first launch
		// cleared it.
		settings.edit().putBoolean("wifi", true).putBoolean("deviceadmin", true).commit();
		actions = launch();
		assertTrue(checked(actions, R.id.wifiBtn));
		assertTrue(checked(actions, R.id.lockScreenSettingBtn));
	}

	@Test
	public void rowsToggleAndSaveOrAskForPermissions() {
		Actions actions = launch();
		// With nothing stored, music starts checked.
		assertTrue(checked(actions, R.id.musicBtn));
		// Clicks go to the row, because the SparkButton stub takes no clicks of its own.
		actions.findViewById(R.id.musicSetting).performClick();
		assertFalse(checked(actions, R.id.musicBtn));
		assertFalse(settings.getBoolean("music", true));

		// With no permission held, the click asks for the WIFI set under code 2 instead of
		// flipping the flag.
		actions.findViewById(R.id.wifiSetting).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(actions).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(WIFI, request.requestedPermissions);
		actions.findViewById(R.id.bluetoothSetting).performClick();
		assertEquals(1, shadowOf(actions).getLastRequestedPermission().requestCode);
		// bt stays false while its request is unanswered.
		assertFalse(settings.getBoolean("bt", false));

		// The grant is made before the result is delivered, because the activity may check the
		// permission again when it handles the result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
		actions.onRequestPermissionsResult(1, BLUETOOTH, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(checked(actions, R.id.btBtn));
		assertTrue(settings.getBoolean("bt", false));
		// Now that the permission is held, a click simply turns the flag off without asking.
		actions.findViewById(R.id.bluetoothSetting).performClick();
		assertFalse(settings.getBoolean("bt", true));
	}

	@Test
	public void screenLockAsksForDeviceAdminAndSavesTheAnswer() {
		Actions actions = launch();
		actions.findViewById(R.id.lockScreenSetting).performClick();
		ShadowActivity.IntentForResult request = shadowOf(actions).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(5, request.requestCode);

		// Replaying the same request with RESULT_OK stores both screen and deviceadmin.
		shadowOf(actions).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(checked(actions, R.id.lockScreenSettingBtn));
		assertTrue(settings.getBoolean("screen", false));
		assertTrue(settings.getBoolean("deviceadmin", false));
		// A cancel clears both flags again, even though they were set a moment ago.
		shadowOf(actions).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(checked(actions, R.id.lockScreenSettingBtn));
		assertFalse(settings.getBoolean("screen", true));
		assertFalse(settings.getBoolean("deviceadmin", true));
	}

	@Test
	public void adCardHidesWithoutFillAndShowsAHandedAd() {
		// No ad has been handed over, so the stub's loadAd reports no fill and the card is GONE.
		assertEquals(View.GONE, launch().findViewById(R.id.cv_native_ad).getVisibility());

		final NativeAd.Image icon = new NativeAd.Image() {
			@Override
			public Drawable getDrawable() {
				// A solid colour is enough for the icon view to have something to draw.
				return new ColorDrawable(0xff3f51b5);
			}
		};
		// The handed ad is used by the next loadAd only, which is the launch below.
		AdLoader.setNextAd(new UnifiedNativeAd() {
			// The null advertiser and store assets are what leave those two views INVISIBLE.
			public String getAdvertiser() { return null; }
			public String getBody() { return "Sleep better"; }
			public String getCallToAction() { return "Install"; }
			public String getHeadline() { return "Rain sounds"; }
			public NativeAd.Image getIcon() { return icon; }
			public List<NativeAd.Image> getImages() { return Collections.singletonList(icon); }
			public String getPrice() { return "Free"; }
			public Double getStarRating() { return 4.5; }
			public String getStore() { return null; }
		});
		Actions actions = launch();
		assertEquals(View.VISIBLE, actions.findViewById(R.id.cv_native_ad).getVisibility());
		assertEquals("Rain sounds", ((TextView) actions.findViewById(R.id.ad_headline)).getText().toString());
		assertEquals("Install", ((TextView) actions.findViewById(R.id.ad_call_to_action)).getText().toString());
		// The rating is read back as a float with zero tolerance, so 4.5 must arrive exactly.
		assertEquals(4.5f, ((RatingBar) actions.findViewById(R.id.ad_stars)).getRating(), 0);
		assertEquals(View.VISIBLE, actions.findViewById(R.id.ad_app_icon).getVisibility());
		assertEquals(View.INVISIBLE, actions.findViewById(R.id.ad_advertiser).getVisibility());
		assertEquals(View.INVISIBLE, actions.findViewById(R.id.ad_store).getVisibility());
		assertEquals(View.GONE, actions.findViewById(R.id.ad_media).getVisibility());
	}

	@Test
	public void adminReceiverRecordsAndAnnouncesChanges() {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> announced = new ArrayList<>();
		// Listens for both actions, so a single receiver records the order they arrive in.
		IntentFilter filter = new IntentFilter("device_admin_action_enabled");
		filter.addAction("device_admin_action_disabled");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				announced.add(intent.getAction());
			}
		}, filter);
		AdminReceiver receiver = new AdminReceiver();
		receiver.onEnabled(context, new Intent());
		// onEnabled stores deviceadmin as true in the same SETTINGS file.
		assertTrue(settings.getBoolean("deviceadmin", false));
		receiver.onDisabled(context, new Intent());
		assertFalse(settings.getBoolean("deviceadmin", true));
		// LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
		// the receiver until that looper is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Both announcements arrive, in the order the changes happened.
		assertEquals(List.of("device_admin_action_enabled", "device_admin_action_disabled"), announced);
	}

	@Test
	public void goBackFinishes() {
		Actions actions = launch();
		actions.findViewById(R.id.goBackBtn).performClick();
		// The back button finishes the activity instead of starting another screen.
		assertTrue(actions.isFinishing());
	}
}
