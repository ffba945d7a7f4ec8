/*
 * Runs the two-step swap of Main's views when the timer starts or stops. An "out" listener, once
 * its animation ends and while inactive, hides its views, builds the set of views to reveal for
 * the current phase and timer mode, hands that set to Main's in-listener, activates it, and starts
 * the in animation on each of those views. The "in" listener, when active, makes its views visible
 * at the end. setState must be given "starting" or "stopping" before any end callback. The action
 * button's click listener is removed when an animation starts and restored when it ends.
 */
package animation;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;

import java.util.ArrayList;

public class MainAnimationListener implements Animation.AnimationListener {

	private final String direction;
	private final Main main;
	private String phase;
	/**
	 * A raw list whose elements are cast to View where they are used.
	 */
	private ArrayList views;
	/**
	 * Stays false until setActive; the out listener turns on the in-listener before starting its
	 * animations.
	 */
	private boolean active = false;

	public MainAnimationListener(String direction, Main activity) {
		this.direction = direction;
		this.main = activity;
	}

	public void setState(String newPhase) {

		this.phase = newPhase;
	}

	public void setViews(ArrayList newViews) {

		this.views = newViews;
	}

	public void setActive(boolean newActive) {

		this.active = newActive;
	}

	@Override

	public void onAnimationStart(Animation animation) {

		// Stops the button from being pressed while views are being swapped.
		main.actionButton.setOnClickListener(null);
	}

	@Override

	public void onAnimationRepeat(Animation animation) {

	}

	@SuppressLint("WrongConstant")
	@Override

	public void onAnimationEnd(Animation animation) {

		// setState must be called before any animation ends. Views must be set before a branch
		// reads them.
		if (phase.equals("starting")) {

			if (direction.equals("out")) {

				if (!active) {

					for (Object view : views) {

						((View) view).setVisibility(View.INVISIBLE);

					}

					ArrayList animatedViews = new ArrayList();
					// When starting, the revealed set is the first mode view and the status view,
					// plus the end time in set_by_time mode.
					animatedViews.add(main.getModeViews().get(0));
					animatedViews.add(main.statusView);

					if (main.timerMode == R.string.set_by_time) {

						animatedViews.add(main.endTimeView);

					}

					main.inAnimationListener.setViews(animatedViews);
					main.inAnimationListener.setActive(true);

					for (Object view : animatedViews) {

						((View) view).startAnimation(main.inAnimation);

					}

				}

			} else if (direction.equals("in")) {

				if (active) {

					for (Object view : views) {

						((View) view).setVisibility(View.VISIBLE);

					}

				}

			}

		} else if (phase.equals("stopping")) {

			if (direction.equals("out")) {

				if (!active) { for (Object view : views) { ((View) view).setVisibility(View.INVISIBLE); }

					ArrayList animatedViews = new ArrayList();

					// When stopping, the current mode's input controls come back; if timerMode
					// matches no branch, the list stays empty and nothing animates in.
					if(main.timerMode == R.string.set_by_minutes) {

						animatedViews.add(main.minutesView); animatedViews.add(main.minutesControls); animatedViews.add(main.minutesLabel);

					} else if (main.timerMode == R.string.set_by_time) {

						animatedViews.add(main.timePicker); } else if (main.timerMode == R.string.set_by_circular_slider) { animatedViews.add(main.circularSlider); animatedViews.add(main.minutesLabel);

					}

					main.inAnimationListener.setViews(animatedViews);
					main.inAnimationListener.setActive(true);

					for (Object view : animatedViews) {

						((View) view).startAnimation(main.inAnimation);

					}

				}

			} else if (direction.equals("in")) {

				if (active) {

					for (Object view : views) {

						((View) view).setVisibility(View.VISIBLE);

					}

				}

			}

		}

		// Runs at the end of every animation, whatever branch was taken, so the button is always
		// re-armed.
		main.actionButton.setOnClickListener(main.actionButtonListener);

	}

}
