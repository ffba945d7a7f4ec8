/*
 * Turns a circular slider's progress into a timer value that keeps growing across full turns. Each
 * change compares the new progress with the last one to spot a wrap, adjusts a rounds counter and
 * restyles the arc. It then publishes rounds*30+progress to the activity's field, its preferences
 * and the label. The constructor saves the starting arc width and color, which later restyling
 * restores or is bounded by.
 */
package com.dorlabex.sleeptimer.seek_Arc;

import android.graphics.Color;
import android.widget.TextView;

import com.dorlabex.sleeptimer.Main;
import com.dorlabex.sleeptimer.R;

public class SeekArcTimerListener implements SeekArc.SeekArcListener {

    private int rounds = 0;
    TextView timerLabel;
    private int timerValue;
    private final int arcColor;
    private int lastProgress;
    private int originalArcWidth;
    private Main activity;


    public SeekArcTimerListener(TextView timerLabel, SeekArc seekArc, Main activity) {
        this.timerLabel = timerLabel;
        this.timerValue = 0;
        this.activity =activity;
        this.lastProgress=0;
        seekArc.setFirstRound(true);
        this.originalArcWidth = seekArc.getArcWidth();

        this.arcColor = seekArc.getArcColor();
    }

    /**
     * Scales only the RGB channels, then clamps every channel to between 50 and the starting arc
     * color's channel; e.g. red 200 at 0.8 gives 160, or the start red if that is lower.
     */
    public int scaleColor(int color, float scaleFactor) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * scaleFactor);
        int green = Math.round(Color.green(color) * scaleFactor);
        int blue = Math.round(Color.blue(color) * scaleFactor);

        // Minimum values making sure the colors are not too dark.
        alpha = (alpha <= 50) ? 50 : alpha;
        red = (red <= 50) ? 50 : red;
        green = (green <= 50) ? 50 : green;
        blue = (blue <= 50) ? 50 : blue;

        // Maximum values: never above the original arc color's components.
        alpha = (alpha >= Color.alpha(arcColor)) ? Color.alpha(arcColor) : alpha;
        red = (red >= Color.red(arcColor)) ? Color.red(arcColor) : red;
        green = (green >= Color.green(arcColor)) ? Color.green(arcColor) : green;
        blue = (blue >= Color.blue(arcColor)) ? Color.blue(arcColor) : blue;


        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }
    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
       // Forward wrap: progress fell from above 25 to below 5, so a round is counted, and the arc
       // takes the old progress width and color.
       if (progress >= 0 && progress < 5 &&lastProgress>25 ) {
            rounds++;
            seekArc.setFirstRound(false);
            seekArc.setArcWidth(seekArc.getProgressWidth());
            seekArc.setArcColor(seekArc.getProgressColor());
            seekArc.setProgressColor(scaleColor(seekArc.getArcColor(), 0.8f));
        }else if(progress<=30 && progress>=25 &&lastProgress>=0&&lastProgress<5) {
            rounds--;
            if(rounds<0)
                rounds = 0;
            else{
                seekArc.setProgressColor(seekArc.getArcColor());
                seekArc.setArcColor(scaleColor(seekArc.getArcColor(), 1.2f));

            }

            if(rounds<=0) {
                seekArc.setFirstRound(true);
                seekArc.setArcWidth(originalArcWidth);
            }

        }
        // 30 per full round plus the current progress, at least 1.
        timerValue = rounds*30+progress;
        timerValue = (timerValue<=0)?1:timerValue;
        activity.timerValue=timerValue;
        activity.prefs.edit().putLong(activity.getString(R.string.savedTimer),timerValue).apply();
        timerLabel.setText( String.valueOf(timerValue));
        // Saved last so the next call detects wraps against this progress.
        lastProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {

    }
}
