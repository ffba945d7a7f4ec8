package animation;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

/**
 * Blocks taps on a button while its hide animation runs and leaves it invisible once it ends; it
 * never restores the click listener.
 */
public class HideButtonAnimationListener implements Animation.AnimationListener {

	private final Button button;

	public HideButtonAnimationListener(Button newButton) {

		this.button = newButton;

	}

	@Override

	public void onAnimationStart(Animation animation) {

		this.button.setOnClickListener(null);

	}

	@Override

	public void onAnimationRepeat(Animation animation) {

	}

	@Override

	public void onAnimationEnd(Animation animation) {

		this.button.setVisibility(View.INVISIBLE);

	}

}
