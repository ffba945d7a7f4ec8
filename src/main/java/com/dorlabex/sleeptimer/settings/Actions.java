/*
 * Settings screen for what the sleep timer does when it ends: lock the screen, turn off Wi-Fi,
 * turn off Bluetooth and fade music. Each choice is a boolean in the SETTINGS preferences, the
 * same file SleeperService reads. onCreate first reconciles the stored flags with the granted
 * permissions and device-admin state, then inflates the layout, starts a native ad load and binds
 * buttons that reflect the flags. Tapping a row toggles its flag and writes it back. Turning on
 * Wi-Fi or Bluetooth without permission requests it first and onRequestPermissionsResult retries
 * the toggle, while the lock-screen row goes through a device-admin request whose result
 * onActivityResult records.
 */
package com.dorlabex.sleeptimer.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dorlabex.sleeptimer.R;
import com.dorlabex.sleeptimer.permissions.AdminReceiver;
import com.dorlabex.sleeptimer.viewGroups.settingsViewGroup;
import com.varunest.sparkbutton.SparkButton;

import java.util.List;

public class Actions extends Activity {
  /**
   * The "SETTINGS" file, under the same keys SleeperService reads when the timer ends.
   */
  private SharedPreferences preferences;
  /**
   * A fresh editor is taken for each write and applied, so writes go to disk asynchronously.
   */
  private SharedPreferences.Editor editor;
  private DevicePolicyManager devicePolicyManager;
  /**
   * Identifies AdminReceiver both for isAdminActive and for the device-admin request.
   */
  private ComponentName adminComponent;
  private settingsViewGroup lockScreenSetting;
  private settingsViewGroup wifiSetting;
  private settingsViewGroup bluetoothSetting;
  private settingsViewGroup musicSetting;
  private ImageView goBackButton;
  private SparkButton lockScreenButton;
  /**
   * These four flags mirror the stored booleans; onCreate sets them before bindViews reads them.
   */
  private boolean lockScreenEnabled;
  private boolean wifiEnabled;
  private boolean bluetoothEnabled;
  private boolean musicEnabled;
  private SparkButton wifiButton;
  private SparkButton bluetoothButton;
  private SparkButton musicButton;

  /**
   * Has to run after setContentView, since every view comes from the inflated settings layout.
   */
  private void bindViews() {
    this.lockScreenSetting = findViewById(R.id.lockScreenSetting);
    this.wifiSetting = findViewById(R.id.wifiSetting);
    this.bluetoothSetting = findViewById(R.id.bluetoothSetting);
    this.musicSetting = findViewById(R.id.musicSetting);
    this.goBackButton = findViewById(R.id.goBackBtn);
    this.wifiButton = findViewById(R.id.wifiBtn);
    // Only enabled buttons play their animation before being checked, and disabled ones are left as inflated.
    if (wifiEnabled) {
      this.wifiButton.playAnimation();
      this.wifiButton.setChecked(true);
    }
    this.bluetoothButton = findViewById(R.id.btBtn);
    if (bluetoothEnabled) {
      this.bluetoothButton.playAnimation();
      this.bluetoothButton.setChecked(true);
    }
    this.musicButton = findViewById(R.id.musicBtn);
    if (musicEnabled) {
      this.musicButton.playAnimation();
      this.musicButton.setChecked(true);
    }
    this.lockScreenButton = findViewById(R.id.lockScreenSettingBtn);
    if (lockScreenEnabled) {
      lockScreenButton.playAnimation();
      this.lockScreenButton.setChecked(true);
    }
  }

  /**
   * Copies each ad asset into its view. An absent icon is hidden with GONE, while absent price,
   * store, rating and advertiser use INVISIBLE, which keeps their layout space. setNativeAd comes
   * last so the ad is registered with an already filled view.
   */
  private void populateNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
    VideoController vc = nativeAd.getVideoController();

    vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
      @Override
      public void onVideoEnd() {
        super.onVideoEnd();
      }
    });

    MediaView mediaView = adView.findViewById(R.id.ad_media);
    ImageView mainImageView = adView.findViewById(R.id.ad_image);

    // Show the media view for video content, otherwise the first image.
    if (vc.hasVideoContent()) {
      adView.setMediaView(mediaView);
      mainImageView.setVisibility(View.GONE);
    } else {
      adView.setImageView(mainImageView);
      mediaView.setVisibility(View.GONE);

      List<NativeAd.Image> images = nativeAd.getImages();
      mainImageView.setImageDrawable(images.get(0).getDrawable());
    }

    // Set other ad assets.
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setBodyView(adView.findViewById(R.id.ad_body));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.setIconView(adView.findViewById(R.id.ad_app_icon));
    adView.setPriceView(adView.findViewById(R.id.ad_price));
    adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
    adView.setStoreView(adView.findViewById(R.id.ad_store));
    adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

    ((TextView) adView.getBodyView()).setText(nativeAd.getBody());

    ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

    // Icon visibility is set explicitly both ways, because the same view could otherwise keep an
    // earlier state.
    if (nativeAd.getIcon() == null) {
      adView.getIconView().setVisibility(View.GONE);
    } else {

      ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
      adView.getIconView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getPrice() == null) {
      adView.getPriceView().setVisibility(View.INVISIBLE);
    } else {
      adView.getPriceView().setVisibility(View.VISIBLE);
      ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
    }

    if (nativeAd.getStore() == null) {
      adView.getStoreView().setVisibility(View.INVISIBLE);
    } else {
      adView.getStoreView().setVisibility(View.VISIBLE);
      ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
    }

    if (nativeAd.getStarRating() == null) {
      adView.getStarRatingView().setVisibility(View.INVISIBLE);
    } else {
      ((RatingBar) adView.getStarRatingView())
          .setRating(nativeAd.getStarRating().floatValue());
      adView.getStarRatingView().setVisibility(View.VISIBLE);
    }

    if (nativeAd.getAdvertiser() == null) {
      adView.getAdvertiserView().setVisibility(View.INVISIBLE);
    } else {
      ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
      adView.getAdvertiserView().setVisibility(View.VISIBLE);
    }

    // Register the populated view with the ad.
    adView.setNativeAd(nativeAd);
  }

  /**
   * Clicks are taken on the whole setting rows; the spark buttons get no listeners here and are
   * only updated by the toggles.
   */
  private void setListeners() {
    this.goBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    this.lockScreenSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleScreenLock();
      }
    });
    this.wifiSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleWifi();
      }
    });
    this.bluetoothSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleBluetooth();
      }
    });
    this.musicSetting.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleMusic();
      }
    });
  }

  /**
   * Permission is requested only when turning on, and when either Bluetooth permission is denied,
   * as onCreate turns the setting off then. Turning off never asks.
   */
  private void toggleBluetooth() {
    if (!bluetoothEnabled) {
      if (
          ContextCompat.checkSelfPermission(this,
              "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED
              ||
              ContextCompat.checkSelfPermission(this,
                  "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED
      ) {
        ActivityCompat.requestPermissions(
            this,
            new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH"},
            1);
        // Returns without toggling; case 1 in onRequestPermissionsResult calls toggleBluetooth
        // again once the first result is granted.
        return;
      }
    }
    // Example: Bluetooth off with both permissions granted, so the flag becomes true, the
    // animation plays, the button is checked and bt is stored as true.
    bluetoothEnabled = !bluetoothEnabled;
    if (bluetoothEnabled) bluetoothButton.playAnimation();
    bluetoothButton.setChecked(bluetoothEnabled);
    editor = preferences.edit();
    editor.putBoolean(getString(R.string.bt), bluetoothEnabled);
    editor.apply();
  }

  private void toggleMusic() {
    // Music needs no permission, so every tap flips and stores the flag straight away.
    musicEnabled = !musicEnabled;
    if (musicEnabled) musicButton.playAnimation();
    musicButton.setChecked(musicEnabled);
    editor = preferences.edit();
    editor.putBoolean(getString(R.string.music), musicEnabled);
    editor.apply();
  }

  /**
   * Flips the flag only when it is on or deviceadmin is stored true, and the admin is still
   * active. Otherwise it falls through to the admin request. Example: the flag is on but the admin
   * was revoked in system settings, so isAdminActive is false and the user is asked again instead
   * of the flag turning off.
   */
  private void toggleScreenLock() {
    if (lockScreenEnabled ||
        preferences.getBoolean(getString(R.string.deviceadmin), false)) {
      if (devicePolicyManager != null) {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
          lockScreenEnabled = !lockScreenEnabled;
          if (lockScreenEnabled) lockScreenButton.playAnimation();
          lockScreenButton.setChecked(lockScreenEnabled);
          editor = preferences.edit();
          editor.putBoolean(getString(R.string.screen), lockScreenEnabled);
          editor.apply();
          return;
        }
      }
    }
    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
        "Sorry to bother you, but if you want me to be able to lock your screen," +
            " you will have to grant me this permission." +
            " I would not ask if I really did not need it." +
            " If you do not want to grant this permission, you can still just" +
            " lock your screen before going to bed, and the timer will of course still perform its requested actions." +
            " NOTE: Some devices will require you to remove this setting before uninstalling the app!" +
            "You will have to unlock your phone using your PIN code after unlocking the screen." +
            " (Fingerprint is not sufficient after automatic locking.)");
    // Code 5 is the only request onActivityResult handles.
    startActivityForResult(intent, 5);
  }

  /**
   * Same pattern as Bluetooth, under request code 2. It asks when any of the three permissions is
   * denied, as onCreate turns the setting off then.
   */
  private void toggleWifi() {
    if (!wifiEnabled) {
      if (
          ContextCompat.checkSelfPermission(this,
              "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED ||
              ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED ||
              ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED
      ) {
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE"
            },
            2);
        // The grant callback's case 2 retries the toggle, which checks all three permissions
        // again.
        return;
      }
    }
    wifiEnabled = !wifiEnabled;
    if (wifiEnabled) wifiButton.playAnimation();
    wifiButton.setChecked(wifiEnabled);
    editor = preferences.edit();
    editor.putBoolean(getString(R.string.wifi), wifiEnabled);
    editor.apply();
  }

  /**
   * Builds a loader for the native ad unit named in the string resource, with default video
   * options. A successful load inflates the small ad layout, fills it and places it in
   * adContainer, and a failure hides the ad card.
   */
  public void loadNativeAd(final LinearLayout adContainer) {

    AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.admob_native_advance));

    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
      @Override
      public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unit_admob_small, null);
        populateNativeAd(ad, adView);
        // Clearing first makes a later load replace the shown ad instead of adding a second one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
      }
    });

    VideoOptions videoOptions = new VideoOptions.Builder().build();

    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

    builder.withNativeAdOptions(adOptions);

    AdListener adLoadListener = new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        CardView adCardView = findViewById(R.id.cv_native_ad);
        adCardView.setVisibility(View.GONE);
        Log.i("dsityadmobnative", "onAdFailedToLoad: " + errorCode);
      }

      // A loaded ad shows the ad card again.
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        CardView adCardView = findViewById(R.id.cv_native_ad);
        adCardView.setVisibility(View.VISIBLE);
      }
    };
    AdLoader adloader = builder.withAdListener(adLoadListener).build();
    adloader.loadAd(new AdRequest.Builder().build());
  }

  /**
   * RESULT_OK and RESULT_CANCELED both write screen and deviceadmin together, and any
   * other result changes nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 5 comes from toggleScreenLock; other request codes fall through without effect.
    switch (requestCode) {
      case 5:
        if (resultCode == RESULT_OK) {
          lockScreenEnabled = true;
          lockScreenButton.playAnimation();
          lockScreenButton.setChecked(true);
          editor = preferences.edit();
          editor.putBoolean(getString(R.string.screen), true);
          editor.putBoolean(getString(R.string.deviceadmin), true);
          editor.apply();
        } else if (resultCode == RESULT_CANCELED) {
          lockScreenEnabled = false;
          lockScreenButton.setChecked(false);
          editor = preferences.edit();
          editor.putBoolean(getString(R.string.screen), false);
          editor.putBoolean(getString(R.string.deviceadmin), false);
          editor.apply();
        }
    }
  }

  @SuppressLint("WrongConstant")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters: preferences and the admin component come first, the flags are resolved
    // before bindViews reads them, and setContentView precedes every findViewById.
    super.onCreate(savedInstanceState);
    preferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);
    devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    adminComponent = new ComponentName(getApplicationContext(), AdminReceiver.class);
    // If any of the three Wi-Fi permissions is missing, the stored wifi flag is forced to false,
    // so the service will not try to turn Wi-Fi off. Example: the permission was revoked since the
    // last visit, so the flag is rewritten as false.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.CHANGE_WIFI_STATE") != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this,
        "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this,
        "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED
    ) {
      wifiEnabled = false;
      editor = preferences.edit();
      editor.putBoolean(getString(R.string.wifi), wifiEnabled);
      editor.apply();
    } else wifiEnabled = preferences.getBoolean(getString(R.string.wifi), false);
    // Both Bluetooth permissions must be granted before the stored bt value is used; otherwise it
    // is rewritten as false.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.BLUETOOTH")
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this,
        "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED
    ) {
      bluetoothEnabled = preferences.getBoolean(getString(R.string.bt), false);
    } else {
      bluetoothEnabled = false;
      editor = preferences.edit();
      editor.putBoolean(getString(R.string.bt), bluetoothEnabled);
      editor.apply();
    }
    // The lock-screen flag follows the stored screen value only when deviceadmin is true; the
    // screen key itself is not rewritten here.
    if (preferences.getBoolean(getString(R.string.deviceadmin), false))
      lockScreenEnabled = preferences.getBoolean(getString(R.string.screen), false);
    else {
      lockScreenEnabled = false;
    }
    // Music defaults to true, the same default SleeperService uses.
    musicEnabled = preferences.getBoolean(getString(R.string.music), true);
    setContentView(R.layout.activity_settings);
    LinearLayout viewGroup = findViewById(R.id.native_ad_container);
    loadNativeAd(viewGroup);
    bindViews();
    setListeners();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only the first result is checked. Example: in a Bluetooth request BLUETOOTH_ADMIN is index
    // 0; if it is granted, toggleBluetooth runs again and asks once more when BLUETOOTH is still
    // denied.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          toggleBluetooth();
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          toggleWifi();
        }
        break;
      }
    }
  }
}
