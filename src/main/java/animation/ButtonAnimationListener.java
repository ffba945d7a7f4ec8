/*
 * Chains a button's hide and show animations. When the hide animation ends, the button is made
 * invisible and relabeled, Main's isStartState is set from action, and the show animation starts
 * with a new listener in show mode. When the show animation ends, Main is notified and the button
 * becomes visible.
 */
package animation;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.dorlabex.sleeptimer.Main;

public class ButtonAnimationListener implements Animation.AnimationListener {

	private final Main main;
	private final Button button;
	private final boolean show;
	private final String action;

	public ButtonAnimationListener(Main main, Button button, boolean show, String action) {
		this.main = main;
		this.button = button;
		this.show = show;
		this.action = action;
	}

	@Override

	public void onAnimationStart(Animation animation) {

	}

	@Override

	public void onAnimationRepeat(Animation animation) {

	}

	@SuppressLint("WrongConstant")
	@Override

	public void onAnimationEnd(Animation animation) {

		if (this.show) {

			this.main.onButtonShown();
			this.button.setVisibility(View.VISIBLE);

		} else {

			this.button.setVisibility(View.INVISIBLE);
			// The label is taken from isStartState before the next statement changes it.
			this.button.setText(this.main.isStartState ? "Start" : "Stop");

			// Attached before the animation starts so that its end is handled; the show branch
			// never reads action.
			main.buttonInAnimation.setAnimationListener(new ButtonAnimationListener(main, button, true, "doesnotmatter"));

			this.main.isStartState = action.equals("START");
			this.button.startAnimation(this.main.buttonInAnimation);

		}

	}

}
