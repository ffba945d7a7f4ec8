/*
 * Custom View that draws a full grey ring plus a blue arc from 12 o'clock with a thumb at its end,
 * and turns touches into a step from 0 to 29. The constructor sizes the paints from screen
 * density. onTouchEvent sends positions to moveTo, which maps the angle to a step, stores it,
 * tells the listener and asks for a redraw, and onDraw paints that step. firstRound, set by the
 * caller, decides whether a backwards jump over the top is blocked.
 */
package com.dorlabex.sleeptimer.seek_Arc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round slider: a background arc and, from the top clockwise, a progress arc with a thumb at its
 * end. One round is 30 steps. Touching or dragging moves the progress to the touched angle.
 */
public class SeekArc extends View {

	/**
	 * Steps in one full turn, so each step spans 12 degrees.
	 */
	private static final int STEPS = 30;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	/**
	 * Always between 0 and 29, because moveTo's modulo keeps the step below STEPS.
	 */
	private int progress = 0;
	private boolean firstRound = true;
	private SeekArcListener listener;

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.rgb(200, 200, 200));
		// Widths are in dp, converted to pixels; for example, 4 dp at density 2.5 gives 10 px.
		arcPaint.setStrokeWidth(Math.round(4 * density));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.rgb(30, 136, 229));
		progressPaint.setStrokeWidth(Math.round(8 * density));
	}

	public interface SeekArcListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	public void setOnSeekArcChangeListener(SeekArcListener listener) {
		this.listener = listener;
	}

	/** While in the first round, the progress does not wrap backwards below 0. */
	public void setFirstRound(boolean firstRound) {
		this.firstRound = firstRound;
	}

	public int getArcWidth() {
		return (int) arcPaint.getStrokeWidth();
	}

	public void setArcWidth(int width) {
		arcPaint.setStrokeWidth(width);
		invalidate();
	}

	public int getProgressWidth() {
		return (int) progressPaint.getStrokeWidth();
	}

	public int getArcColor() {
		return arcPaint.getColor();
	}

	public void setArcColor(int color) {
		arcPaint.setColor(color);
		invalidate();
	}

	public int getProgressColor() {
		return progressPaint.getColor();
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Insets by the progress stroke width, which is also the thumb radius, so the thumb drawn
		// on the arc stays inside the view.
		float inset = progressPaint.getStrokeWidth();
		arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(arcRect, 0, 360, false, arcPaint);
		// For example, progress 15 sweeps 180 degrees and ends at 6 o'clock.
		float sweep = 360f * progress / STEPS;
		canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
		// Canvas angles start at 3 o'clock, so subtracting 90 puts the thumb at the end of an arc
		// drawn from the top.
		double angle = Math.toRadians(sweep - 90);
		canvas.drawCircle(arcRect.centerX() + (float) (arcRect.width() / 2 * Math.cos(angle)),
				arcRect.centerY() + (float) (arcRect.height() / 2 * Math.sin(angle)), inset, progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
				moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
		}
		// Consumes every event, so MOVE and UP keep arriving after DOWN.
		return true;
	}

	private void moveTo(float x, float y) {
		// Clockwise from the top: 0 at 12 o'clock, 15 at 6 o'clock.
		double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		// A touch at 3 o'clock gives an angle of 90 and a step of 90 * 30 / 360 = 7. Negative
		// angles are lifted into 0..360 first, so 9 o'clock gives 270 and step 22.
		int step = (int) ((angle + 360) % 360 * STEPS / 360);
		// In the first round, a jump from steps 0-4 to steps 26-29 means the thumb crossed the top
		// backwards, so it is held at 0 instead of wrapping.
		if (firstRound && progress < 5 && step > 25) {
			step = 0;
		}
		progress = step;
		// fromUser is always true, because moveTo is the only place progress changes.
		if (listener != null) listener.onProgressChanged(this, progress, true);
		invalidate();
	}
}
