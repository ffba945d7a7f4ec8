/*
 * Updates the time label once its out animation ends, in a way that depends on Main's timer mode.
 */
package animation;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;

public class TimeLabelAnimationListener implements Animation.AnimationListener {

	private final Main main;
	private final TextView timeView;
	private final Long time;

	public TimeLabelAnimationListener(Main main, TextView timeView, Long time) {
		this.main = main;
		this.timeView = timeView;
		this.time = time;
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

		// Both minute-based modes show a number, so the new value is written and then animated
		// back in.
		if (main.timerMode == R.string.set_by_minutes || main.timerMode == R.string.set_by_circular_slider) {

			this.timeView.setText(String.valueOf(this.time));
			this.timeView.startAnimation(main.textInAnimation);

		} else {

			// In any other mode the label is hidden and gets no in animation.
			this.timeView.setVisibility(View.INVISIBLE);

		}

	}

}
