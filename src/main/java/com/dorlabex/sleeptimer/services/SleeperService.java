/*
 * Runs a sleep countdown as a bound service tied to the Main activity. attachActivity has to come
 * first: it builds the notification actions, stores the activity and context, and sets up shake
 * detection, and on the first call it starts the timer. startTimer works out the remaining minutes
 * from the activity's chosen mode, posts a foreground notification and schedules a CountdownTask
 * every 2 s on the one Timer. Notification buttons come back as start commands whose REQUEST extra
 * either unpauses the countdown or clears the timer through the activity. shutdownDevices acts on
 * the SETTINGS preferences that onStartCommand loads: it fades music, turns off Bluetooth or
 * Wi-Fi, locks the screen, then stops the service.
 */
package com.dorlabex.sleeptimer.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;
import com.dorlabex.sleeptimer.permissions.AdminReceiver;
import com.dorlabex.sleeptimer.settings.PreferenceHelper;

import java.util.Timer;

import countdown.CountdownTask;
import com.github.tbouron.shakedetector.library.ShakeDetector;
import tasks.MainResetTask;
import tasks.MainUpdateTask;
import utils.TimeFormatter;

public class SleeperService extends IntentService implements ShakeDetector.OnShakeListener {
  /**
   * The same id names the channel and the builder, so on API 26 and later the notification is
   * posted into this low-importance channel.
   */
  private static final String SLEEPER_SERVICE_CHANNEL_ID = "SLEEPER_SERVICE_CHANNEL";
  /**
   * Both PendingIntents target this service, and Intent equality ignores extras, so the two
   * request codes are what keep FLAG_UPDATE_CURRENT from overwriting one action's REQUEST extra
   * with the other's.
   */
  private static final int SLEEPER_EXTEND_REQUEST_CODE = 10;
  private static final int SLEEPER_CLEAR_REQUEST_CODE = 20;

  private final CharSequence channelName = "Sleep Timer";
  /**
   * A single Timer for the whole instance; timerStarted ensures startTimer schedules on it at most
   * once.
   */
  private final Timer timer = new Timer();

  /**
   * Set by startTimer and copied back into the activity's timerValue when an activity re-attaches
   * to a running timer.
   */
  public Long remainingMinutes;
  public float animationSpeed;
  public int startHour;
  public int startMinute;
  public int elapsed;
  
  /**
   * Set by startTimer and never cleared, it makes later attachActivity calls hand the running
   * service back instead of starting again.
   */
  private boolean timerStarted;
  /**
   * attachActivity sets this on every call and resetExtended clears it; OnShake passes it as the
   * paused state, and shutdownDevices uses it to decide whether to post the reset and update tasks
   * to the activity.
   */
  public boolean extended = false;
  /**
   * Null until attachActivity; startTimer, the notification builder and shutdownDevices all
   * dereference it.
   */
  public Main mainActivity;
  private MediaPlayer popSound;

  private Context context;

  /**
   * Loaded only in onStartCommand, so shutdownDevices relies on at least one start command having
   * arrived.
   */
  private SharedPreferences settings;
  public NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  private AudioManager audioManager;
  private CountdownTask countdownTask;
  private NotificationCompat.Action extendAction;
  private NotificationCompat.Action clearAction;
  private PreferenceHelper preferenceHelper;

  private final IBinder binder = new LocalBinder();

  /**
   * IntentService uses this name for its worker thread.
   */
  public SleeperService() {
    super("Sleep Timer");
  }

  /**
   * Requires attachActivity to have run first, because it reads mainActivity and adds the extend
   * and clear actions built there. The channel is created before the builder names it.
   */
  @SuppressLint("WrongConstant")
  private NotificationCompat.Builder createNotificationBuilder(Context context) {
    // The only place audioManager is assigned; the music fade in shutdownDevices depends on it.
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    final Intent intent = new Intent(context, Main.class);
    // SINGLE_TOP makes a tap on the notification reuse a Main instance already on top instead of
    // stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
              SLEEPER_SERVICE_CHANNEL_ID,
          channelName,
          NotificationManager.IMPORTANCE_LOW);
      notificationManager = (NotificationManager) getSystemService(
              Context.NOTIFICATION_SERVICE);
      try {
        if (notificationManager != null) {
          notificationManager.createNotificationChannel(notificationChannel);
        }
      } catch (Exception e) {
      }
    }
    return new NotificationCompat.Builder(context, SLEEPER_SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.if_timer_clock_white)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.if_timer_clock_40202))
            .setContentIntent(PendingIntent.getActivity(
                    mainActivity.getApplicationContext(),
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentTitle("Sleep Timer")
            .setSound(null)
            .addAction(extendAction)
            .addAction(clearAction)
            .setChannelId(SLEEPER_SERVICE_CHANNEL_ID);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

  }

  private void clearTimer() {
    mainActivity.clearTimer();
  }

  /**
   * Rebuilds the activity's animated view list from the current timer mode and resets the animator
   * and listener to "starting" before the views animate in. When the mode matches none of the
   * three cases, the list is left empty and nothing animates.
   */
  private void showModeViews() {
    mainActivity.animatedViews.clear();
    if (mainActivity.timerMode.equals(R.string.set_by_minutes)) {
      mainActivity.animatedViews.add(mainActivity.minutesControls);
      mainActivity.animatedViews.add(mainActivity.minutesView);
      mainActivity.animatedViews.add(mainActivity.minutesLabel);
      mainActivity.timerAnimator.setState("starting");
      mainActivity.timerAnimator.setActive(false);
      mainActivity.inAnimationListener.setState("starting");
      mainActivity.inAnimationListener.setActive(false);
      mainActivity.timerAnimator.setActive(false);
      mainActivity.timerAnimator.setViews(mainActivity.animatedViews);
      mainActivity.minutesView.startAnimation(mainActivity.viewAnimation);
      mainActivity.minutesControls.startAnimation(mainActivity.viewAnimation);
    } else if (mainActivity.timerMode.equals(R.string.set_by_time)) {
      mainActivity.animatedViews.add(mainActivity.timePicker);
      mainActivity.timerAnimator.setState("starting");
      mainActivity.timerAnimator.setActive(false);
      mainActivity.inAnimationListener.setState("starting");
      mainActivity.inAnimationListener.setActive(false);
      mainActivity.timerAnimator.setActive(false);
      mainActivity.timerAnimator.setViews(mainActivity.animatedViews);
      mainActivity.timePicker.startAnimation(mainActivity.viewAnimation);
      // The time-picker mode returns here, so minutesLabel is animated only in the minutes and
      // circular-slider modes.
      return;
    } else if (mainActivity.timerMode.equals(R.string.set_by_circular_slider)) {
      mainActivity.animatedViews.add(mainActivity.circularSlider);
      mainActivity.animatedViews.add(mainActivity.minutesLabel);
      mainActivity.timerAnimator.setState("starting");
      mainActivity.timerAnimator.setActive(false);
      mainActivity.inAnimationListener.setState("starting");
      mainActivity.inAnimationListener.setActive(false);
      mainActivity.timerAnimator.setActive(false);
      mainActivity.timerAnimator.setViews(mainActivity.animatedViews);
      mainActivity.circularSlider.startAnimation(mainActivity.viewAnimation);
    } else {
      return;
    }
    mainActivity.minutesLabel.startAnimation(mainActivity.viewAnimation);
  }

  private void lockScreen() {
    // Nothing is locked or requested when the screen is already off.
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm.isScreenOn()) {
      DevicePolicyManager devicePolicyManager;
      devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
      ComponentName componentName = new ComponentName(this, AdminReceiver.class);
      // Only an active device admin may lock; otherwise the request below asks for it.
      if (devicePolicyManager.isAdminActive(componentName)) devicePolicyManager.lockNow();

      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
      intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mainActivity.startActivityForResult(intent, 1);
    }
  }
  
  /**
   * In set-by-time mode, the end time shown comes from the picked hour and minute, and one minute
   * is added to what TimeFormatter.minutesUntil returns. Every other mode takes timerValue
   * directly as minutes.
   */
  private void startTimer() {
    timerStarted = true;
    mainActivity.progressBar.setProgressWithAnimation(100);
    
    if (mainActivity.timerMode == R.string.set_by_time) {
    	startHour = mainActivity.selectedHour;
    	startMinute = mainActivity.selectedMinute;
    	mainActivity.endTimeText.setText(TimeFormatter.format(startHour, startMinute));
    	remainingMinutes = TimeFormatter.minutesUntil(mainActivity.timerValue) + 1;
    }
    else remainingMinutes = mainActivity.timerValue;
    
    showModeViews();
    mainActivity.onTimerStarted();
    // elapsed starts from 0 for the CountdownTask created below.
    elapsed = 0;
    notificationBuilder = createNotificationBuilder(context);
    notificationBuilder.setContentText(remainingMinutes + " minutes remaining");
    // Foreground id 1 keeps this notification shown while the countdown runs; stopForeground(true)
    // in shutdownDevices removes it.
    startForeground(1, notificationBuilder.build());
    countdownTask = new CountdownTask(this);
    // The first run comes after 2 s and then every 2 s at a fixed rate, for example at 2000, 4000
    // and 6000 ms, with late runs caught up.
    timer.scheduleAtFixedRate(countdownTask, 2000, 2000);
  }

  /**
   * Reuses the builder from startTimer, so it is only valid after the timer has started. It
   * returns the rebuilt Notification without posting it.
   */
  public Notification updateNotification(long remainingminutes) {
    notificationBuilder.setContentText(remainingminutes + " minutes remaining");
    return notificationBuilder.build();
  }

  @Override
  public void OnShake() {
      // Only acts when the shake_to_extend preference is true, which defaults to false; the pop
      // sound plays after the paused state is set.
      if(preferenceHelper.getBoolean(context.getString(R.string.shake_to_extend),false)) {
          setCountdownPaused(this.extended);
          popSound.start();
      }
  }

  /**
   * The actions are built before startTimer because the notification builder adds them. Example:
   * the first attach starts the timer; a later attach stores this service and the remaining
   * minutes into the new activity.
   */
  public void attachActivity(Main activity, Context context) {
      this.extended = true;
    Intent ext = new Intent(this, SleeperService.class);
    ext.putExtra("REQUEST", "EXTEND");
    Intent clear = new Intent(this, SleeperService.class);
    clear.putExtra("REQUEST", "CLEARTIMER");

    PendingIntent pExtend = PendingIntent.getService(
        this,
        SLEEPER_EXTEND_REQUEST_CODE,
        ext,
        PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent pClear = PendingIntent.getService(
        this,
        SLEEPER_CLEAR_REQUEST_CODE,
        clear,
        PendingIntent.FLAG_UPDATE_CURRENT);

    this.extendAction =
        new NotificationCompat.Action(
            R.drawable.ic_history_black_24dp,
            "Extend",
            pExtend);
    this.clearAction =
        new NotificationCompat.Action(
            R.drawable.ic_clear_black_24dp,
            "Clear",
            pClear);
    this.mainActivity = activity;
    this.context = context;
    this.preferenceHelper = new PreferenceHelper(this.context);
      // Releasing the old player first keeps repeated attaches from leaving earlier MediaPlayers
      // open.
      if (popSound != null) popSound.release();
      this.popSound = MediaPlayer.create(this, R.raw.pop);
    // Stopping and destroying any earlier detector before create leaves only this registration
    // listening.
    ShakeDetector.stop();
    ShakeDetector.destroy();
    ShakeDetector.create(this, this);

    if (timerStarted) {
      mainActivity.sleeperService = this;
      mainActivity.timerValue = remainingMinutes;
    } else startTimer();
  }

  public void setCountdownPaused(boolean stopped) {
      // countdownTask exists only after startTimer, so this needs the timer to be running.
      countdownTask.setPaused(stopped);
  }

  public Integer getExtensionTime() {
      // Falls back to 5 when no extension time is stored.
      return this.preferenceHelper.getInt(this.context.getString(R.string.extension_time), 5);
  }


  public void resetExtended() {
      extended = false;
  }

  /**
   * Removes the activity's button listeners and cancels the Timer first, so no countdown run or
   * tap overlaps the shutdown. Preference defaults: music and screen true, Bluetooth and Wi-Fi
   * false. Every sleep here blocks the calling thread.
   */
  public void shutdownDevices() {
    mainActivity.actionButton.setOnClickListener(null);
    mainActivity.resetButton.setOnClickListener(null);
    timer.cancel();
    boolean music = settings.getBoolean(getString(R.string.music), true);
    int i;
    int originalVolume;
    if (music) {
      // Fade the music out step by step, then restore the original volume once audio focus is taken
      i = originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // Each step waits 350 ms and then reads the volume back, keeping the lower value. A device
      // that rounds still reaches 0, one that ignores the change ends too, and a volume of 15 takes
      // about 5.25 s.
      while (i > 0) {
        try {
          Thread.sleep(350);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --i, 0);
        i = Math.min(i, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
      }

      // Focus is requested only after the fade reaches 0, and the volume is restored 500 ms later
      // so it is back at the user's level for the next playback.
      int audioFocused = audioManager.requestAudioFocus(
          null,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN);
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        Log.d("Err", "Err");
      }
      // When focus is refused, the music volume stays at 0.
      if (audioFocused == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
      }
    }
    boolean setting = settings.getBoolean(getString(R.string.bt), false);
    if (setting) {
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // The adapter is disabled only when it is on.
      if (bluetoothAdapter.isEnabled()) bluetoothAdapter.disable();
    }
    setting = settings.getBoolean(getString(R.string.screen), true);
    if (setting) lockScreen();
    setting = settings.getBoolean(getString(R.string.wifi), false);
    if (setting) {
      WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
      if (wManager != null) {
        if (wManager.isWifiEnabled()) wManager.setWifiEnabled(false);
        setting = settings.getBoolean(getString(R.string.screen), true);
        if (setting) lockScreen();
      }
    }
    // Both branches remove the notification and stop the service; only the extended branch first
    // posts the reset and update tasks to the activity's UI thread.
    if (extended) {
      mainActivity.runOnUiThread(new MainResetTask(mainActivity));
      mainActivity.runOnUiThread(new MainUpdateTask(mainActivity));
      stopForeground(true);
      stopSelf();
      this.onDestroy();
    } else {
      stopForeground(true);
      stopSelf();
      this.onDestroy();
    }
  }

  public class LocalBinder extends Binder {
    /**
     * Same-process clients get the service instance itself, which is how the activity can call
     * attachActivity.
     */
    public SleeperService getService() {
      return SleeperService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Stops shake detection, releases the pop sound and cancels the Timer. After this, the Timer
   * rejects any new schedule.
   */
  @Override
  public void onDestroy() {
    ShakeDetector.stop();
    ShakeDetector.destroy();
    if (popSound != null) popSound.release();

    timer.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
      if (intent.hasExtra("REQUEST")) {
        if (intent.getStringExtra("REQUEST").equals("EXTEND")) {
          this.setCountdownPaused(false);
        } else if (intent.getStringExtra("REQUEST").equals("CLEARTIMER")) {
          this.clearTimer();
        }
      }
    } catch (Exception e) {
      Log.d("Err", e.toString());
    }
    return START_STICKY;
  }
}
