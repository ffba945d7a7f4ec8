/*
 * Activity that shows the timer, lets the user pick its length, and drives SleeperService.
 * onCreate finds the views, loads the fade animations, seeds timerValue from the SETTINGS
 * preferences, binds to the service without creating it, and asks ConfigLoader for two app lists.
 * Start starts the service and binds to it. The connection then stores sleeperService, and while
 * the screen is still idle it swaps the input views for the progress bar. Stop stops the service,
 * and showIdle unbinds it and fades the idle views back in. restartCountdown and MainUpdateTask
 * read and write the service's public fields directly, so both need a live binding.
 */
package com.dorlabex.sleeptimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlabex.sleeptimer.seek_Arc.SeekArc;
import com.dorlabex.sleeptimer.seek_Arc.SeekArcTimerListener;
import com.dorlabex.sleeptimer.services.SleeperService;
import com.dorlabex.sleeptimer.settings.Actions;
import com.dorlabex.sleeptimer.settings.TimerPreferences;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.ExitListAdapter;
import adapters.SplashListAdapter;
import animation.ButtonAnimationListener;
import animation.HideButtonAnimationListener;
import animation.MainAnimationListener;
import animation.TextAnimationListener;
import animation.TimeLabelAnimationListener;
import model.AppItem;
import network.ConfigLoader;
import tasks.MainUpdateTask;
import utils.TimeFormatter;

/**
 * The timer screen. The minutes are chosen in one of three modes (timerMode holds the mode's
 * string id); Start hands them to SleeperService, which counts down and reports back here.
 */
public class Main extends Activity implements ConfigLoader.LoadCallback {

	public Button actionButton;
	public Button resetButton;
	public TextView statusView;
	public View endTimeView;
	public TextView endTimeText;
	public TextView minutesView;
	public View minutesControls;
	public TextView minutesLabel;
	public TimePicker timePicker;
	public SeekArc circularSlider;
	public CircularProgressBar progressBar;

	public Animation viewAnimation;
	public Animation inAnimation;
	public Animation textInAnimation;
	public Animation textOutAnimation;
	public Animation buttonInAnimation;
	public Animation buttonOutAnimation;
	public MainAnimationListener timerAnimator;
	public MainAnimationListener inAnimationListener;

	public ArrayList animatedViews = new ArrayList();
	/**
	 * True while the idle screen is up. The action button's listener reads it to choose between
	 * starting the service and calling clearTimer.
	 */
	public boolean isStartState = true;
	/**
	 * Holds a string resource id, not a view id. It is compared with == against R.string ids, and
	 * the Integer is unboxed there because the other side is an int.
	 */
	public Integer timerMode = R.string.set_by_minutes;
	public int selectedHour;
	public int selectedMinute;
	/**
	 * Minutes in number and slider modes, and minute of the day in time mode. For example, 22:30
	 * is stored as 22 * 60 + 30 = 1350.
	 */
	public long timerValue;
	public SharedPreferences prefs;
	/**
	 * Null until onServiceConnected runs. restartCountdown, onTimerStarted and MainUpdateTask
	 * dereference it, so they are only reached while bound.
	 */
	public SleeperService sleeperService;
	public View.OnClickListener actionButtonListener;
	private View.OnClickListener resetButtonListener;
	private ArrayList<AppItem> exitApps;

	/**
	 * One connection object serves both bindService calls and the unbindService in showIdle, so
	 * unbinding releases whichever binding was made.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to SleeperService's LocalBinder, so the service must run in this
			// process.
			sleeperService = ((SleeperService.LocalBinder) binder).getService();
			sleeperService.attachActivity(Main.this, Main.this);
			// A new countdown has left the start state by now. One that was already running is only
			// handed back, so its screen is put up here.
			if (isStartState) {
				for (View view : inputViews(timerMode)) {
					view.setVisibility(View.INVISIBLE);
				}
				progressBar.setVisibility(View.VISIBLE);
				onTimerStarted();
				// Fills the status text and progress bar at once instead of waiting for the
				// countdown's next full minute.
				new MainUpdateTask(Main.this).run();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// SETTINGS holds savedTimer, the minutes that number and slider modes restore. The shake
		// and extension preferences live in the default preferences that PreferenceHelper reads.
		prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		actionButton = findViewById(R.id.actionButton);
		resetButton = findViewById(R.id.resetButton);
		statusView = findViewById(R.id.statusView);
		endTimeView = findViewById(R.id.endTimeView);
		endTimeText = findViewById(R.id.endTimeText);
		minutesView = findViewById(R.id.minutesView);
		minutesControls = findViewById(R.id.minutesControls);
		minutesLabel = findViewById(R.id.minutesLabel);
		timePicker = findViewById(R.id.timePicker);
		circularSlider = findViewById(R.id.circularSlider);
		progressBar = findViewById(R.id.progressBar);

		// The two MainAnimationListeners are kept in fields because showIdle changes their state
		// and views later, before it reuses these animations.
		viewAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		timerAnimator = new MainAnimationListener("out", this);
		viewAnimation.setAnimationListener(timerAnimator);
		inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		inAnimationListener = new MainAnimationListener("in", this);
		inAnimation.setAnimationListener(inAnimationListener);
		// The text and button animations get a new listener right before each use, because the
		// same Animation object is reused for different texts and targets.
		textInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		textOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		buttonInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		buttonOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Seeds the time-mode value from the picker's initial time, so choosing time mode without
		// touching the picker still yields a time.
		selectedHour = timePicker.getHour();
		selectedMinute = timePicker.getMinute();
		// timerMode already equals the starting mode, so this hides and then re-shows the same
		// views and loads savedTimer into timerValue (30 when it is unset).
		showMode(timerMode);
		// After this, minutesView is only rewritten through TimeLabelAnimationListener in
		// changeMinutes.
		minutesView.setText(String.valueOf(timerValue));
		setListeners();

		// Joins a countdown that is already running; none is started from here.
		bindService(new Intent(this, SleeperService.class), connection, 0);
		// Two requests: "splash" with second set to false and "exit" with second set to true.
		// onLoaded routes each result by that flag.
		ConfigLoader configLoader = new ConfigLoader();
		configLoader.fetchConfig(this, "splash", false);
		configLoader.fetchConfig(this, "exit", true);
	}

	private void setListeners() {
		actionButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once a timer runs, the same button acts as Stop.
				if (!isStartState) {
					clearTimer();
					return;
				}
				Intent intent = new Intent(Main.this, SleeperService.class);
				// startService keeps the service running after this activity unbinds. Binding with
				// BIND_AUTO_CREATE then delivers it to onServiceConnected.
				startService(intent);
				bindService(intent, connection, BIND_AUTO_CREATE);
			}
		};
		actionButton.setOnClickListener(actionButtonListener);
		// The reset listener is only built here. It is attached in onTimerStarted, because
		// restartCountdown needs a bound service.
		resetButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartCountdown();
			}
		};
		findViewById(R.id.minusButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMinutes(-1);
			}
		});
		findViewById(R.id.plusButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMinutes(1);
			}
		});
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				selectedHour = hourOfDay;
				selectedMinute = minute;
				// Updates timerValue on every picker change; for example, 7:05 gives 425. Nothing
				// is saved to the preferences here.
				timerValue = hourOfDay * 60 + minute;
			}
		});
		// The test shows this listener writes the slider's minutes to minutesLabel, timerValue and
		// savedTimer.
		circularSlider.setOnSeekArcChangeListener(new SeekArcTimerListener(minutesLabel, circularSlider, this));
		((RadioGroup) findViewById(R.id.modeGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than modeTime or modeSlider falls back to minutes mode.
				showMode(checkedId == R.id.modeTime ? R.string.set_by_time
						: checkedId == R.id.modeSlider ? R.string.set_by_circular_slider : R.string.set_by_minutes);
			}
		});
		findViewById(R.id.actionsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, Actions.class));
			}
		});
		findViewById(R.id.timerPreferencesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Main.this, TimerPreferences.class));
			}
		});
	}

	/** The input views of a mode. The minutes label stands beside the number and under the slider. */
	private List<View> inputViews(Integer mode) {
		// == compares values here because the Integer is unboxed against an int constant. A null
		// mode would throw at this line.
		if (mode == R.string.set_by_time) {
			return Arrays.<View>asList(timePicker);
		} else if (mode == R.string.set_by_circular_slider) {
			return Arrays.<View>asList(circularSlider, minutesLabel);
		}
		// Minutes mode, which is also the result for any other id.
		return Arrays.<View>asList(minutesView, minutesControls, minutesLabel);
	}

	/**
	 * Time mode keeps the chosen time of day in timerValue, the other two the saved minutes, which
	 * the slider's label shows.
	 */
	private void showMode(Integer mode) {
		// The old mode's views are hidden before timerMode is replaced, so only the new mode's
		// views end up visible.
		for (View view : inputViews(timerMode)) {
			view.setVisibility(View.INVISIBLE);
		}
		timerMode = mode;
		for (View view : inputViews(timerMode)) {
			view.setVisibility(View.VISIBLE);
		}
		// For example, switching to time mode with the picker at 23:15 gives 1395. The other modes
		// read savedTimer, with 30 as the default.
		timerValue = mode == R.string.set_by_time ? selectedHour * 60 + selectedMinute
				: prefs.getLong(getString(R.string.savedTimer), 30);
		// Slider mode shows the number itself on the label. The other modes show the
		// R.string.minutes text beside their own input.
		minutesLabel.setText(mode == R.string.set_by_circular_slider ? String.valueOf(timerValue)
				: getString(R.string.minutes));
	}

	private void changeMinutes(int change) {
		// Clamped to at least 1: with the value at 1, minus leaves it at 1.
		timerValue = Math.max(1, timerValue + change);
		// apply saves in the background. showMode reads this value back on the next mode switch or
		// launch.
		prefs.edit().putLong(getString(R.string.savedTimer), timerValue).apply();
		// The text changes only after the fade-out, through TimeLabelAnimationListener, so
		// minutesView lags timerValue until the animation ends.
		textOutAnimation.setAnimationListener(new TimeLabelAnimationListener(this, minutesView, timerValue));
		minutesView.startAnimation(textOutAnimation);
	}

	/** Starts the running countdown again from the chosen minutes. */
	private void restartCountdown() {
		// Time mode counts again from now, adding 1 because minutesUntil drops the partial minute.
		// For example, 89 min 40 s gives 89 + 1 = 90. Other modes take the minutes as they are.
		sleeperService.remainingMinutes = timerMode == R.string.set_by_time
				? TimeFormatter.minutesUntil(timerValue) + 1 : timerValue;
		// Zeroing elapsed makes the next full minute count from now and resets the progress bar's
		// total to the remaining minutes.
		sleeperService.elapsed = 0;
		// Notification id 1 is the one CountdownTask updates, so this replaces that notification.
		sleeperService.notificationManager.notify(1, sleeperService.updateNotification(sleeperService.remainingMinutes));
		new MainUpdateTask(this).run();
	}

	/** The views that show a running timer. */
	public ArrayList<View> getModeViews() {
		// Returns a new list on each call, so the caller that hands it to the animator does not
		// share it.
		return new ArrayList<View>(Arrays.asList(progressBar, endTimeView));
	}

	/** The action button turns to Stop before it is given its listener again in onButtonShown. */
	public void onTimerStarted() {
		// The status is formatted with the service's current minutes, so sleeperService must
		// already be set when this runs.
		isStartState = false;
		animateButtonAndStatus("STOP", getString(R.string.minutes_remaining, sleeperService.remainingMinutes));
		// The reset listener is attached only now, because restartCountdown dereferences
		// sleeperService.
		resetButton.setOnClickListener(resetButtonListener);
		resetButton.setVisibility(View.VISIBLE);
	}

	public void onButtonShown() {
		// Attaches the same listener again. Its isStartState check decides whether a tap starts or
		// stops.
		actionButton.setOnClickListener(actionButtonListener);
	}

	public void clearTimer() {
		// Stopping the service ends the countdown. showIdle then drops this activity's binding so
		// the service can be destroyed.
		stopService(new Intent(this, SleeperService.class));
		showIdle();
	}

	/**
	 * Lets the service go and puts the idle screen back: the current mode's input views, the status
	 * and the Start button.
	 */
	public void showIdle() {
		// Calling this without a current binding, for example after a rebind that never connected,
		// makes unbindService throw.
		unbindService(connection);
		isStartState = true;
		// The listeners' state and views are set before the fades start, because the listeners act
		// when those animations end.
		timerAnimator.setState("stopping");
		timerAnimator.setActive(false);
		timerAnimator.setViews(getModeViews());
		inAnimationListener.setState("stopping");
		inAnimationListener.setActive(false);
		for (View view : getModeViews()) {
			view.startAnimation(viewAnimation);
		}
		animateButtonAndStatus("START", getString(R.string.timer_not_set));
		// Uses a fresh animation for the reset button, so its hide listener does not replace a
		// listener on a shared animation.
		Animation hideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		hideAnimation.setAnimationListener(new HideButtonAnimationListener(resetButton));
		resetButton.startAnimation(hideAnimation);
	}

	private void animateButtonAndStatus(String action, String status) {
		// The button and status fade out first, and their listeners set the new text once each
		// fade ends.
		buttonOutAnimation.setAnimationListener(new ButtonAnimationListener(this, actionButton, false, action));
		actionButton.startAnimation(buttonOutAnimation);
		textOutAnimation.setAnimationListener(new TextAnimationListener(this, statusView, status));
		statusView.startAnimation(textOutAnimation);
	}

	/** The splash list shows on this screen; the exit list waits for Back. */
	@Override
	public void onLoaded(ArrayList<AppItem> apps, boolean second) {
		// The exit list is stored even when it is null, and onBackPressed then shows no list.
		if (second) {
			exitApps = apps;
		} else if (apps != null) {
			appList((RecyclerView) findViewById(R.id.splashList), new SplashListAdapter(this, apps))
					.setVisibility(View.VISIBLE);
		}
	}

	private RecyclerView appList(RecyclerView list, RecyclerView.Adapter adapter) {
		// Both the splash and the exit lists scroll sideways.
		list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		list.setAdapter(adapter);
		return list;
	}

	/** Asks before the app closes, showing the exit list when one was loaded. */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.exit_title)
				.setNegativeButton(R.string.stay, null)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Only the positive button finishes the activity. The Stay button has no
						// listener and just dismisses the dialog.
						finish();
					}
				});
		if (exitApps != null) {
			dialog.setView(appList(new RecyclerView(this), new ExitListAdapter(this, exitApps)));
		}
		dialog.show();
	}
}
