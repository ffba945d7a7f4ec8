/*
 * Replaces a text view's text once its out animation ends, then plays Main's text-in animation on
 * the same view, so the new text appears between the two animations.
 */
package animation;

import android.view.animation.Animation;
import android.widget.TextView;

import com.dorlabex.sleeptimer.Main;

public class TextAnimationListener implements Animation.AnimationListener {

	private final Main main;
	private final TextView textView;
	private final String text;

	public TextAnimationListener(Main main, TextView textView, String text) {
		this.main = main;
		this.textView = textView;
		this.text = text;
	}

	@Override

	public void onAnimationStart(Animation animation) {

	}

	@Override

	public void onAnimationRepeat(Animation animation) {

	}

	@Override

	public void onAnimationEnd(Animation animation) {

		textView.setText(this.text);
		textView.startAnimation(main.textInAnimation);

	}



}
