/*
 * A LinearLayout subclass with only the constructor used for XML inflation. It adds no behaviour
 * of its own in the code here.
 */
package com.dorlabex.sleeptimer.viewGroups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One row of the settings screen: a label and its SparkButton. A tap anywhere on the row toggles it.
 */
public class settingsViewGroup extends LinearLayout {

	public settingsViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
