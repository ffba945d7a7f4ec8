// Stand-in for SparkButton (not served here): a plain square, green when checked and grey when not.
// It takes no clicks of its own, so the row it sits in gets them.
package com.varunest.sparkbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class SparkButton extends View {

	public SparkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public void setChecked(boolean checked) {
		setActivated(checked);
		setBackgroundColor(checked ? Color.rgb(46, 125, 50) : Color.LTGRAY);
	}

	/** Plays the check animation. */
	public void playAnimation() {
		// A plain fade-in takes the place of the library's burst animation.
		startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
	}
}
