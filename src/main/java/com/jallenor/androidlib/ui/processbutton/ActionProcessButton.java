/*
 * Shows an action's state on the button itself, driven by setProgress. Each progress value picks
 * the text and background: the idle text is saved when progress leaves 0 and restored when it
 * comes back. onDraw adds a translucent band for values 1 to 99, animated frame by frame in
 * ENDLESS mode from the time stored in progressStart.
 */
package com.jallenor.androidlib.ui.processbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Button that shows the state of the action it started. setProgress: 0 is the idle state (the
 * button's own text and background), 1..99 shows the work in progress (a band that runs across
 * the button in ENDLESS mode, or fills it to the given percentage in PROGRESS mode), 100 shows the
 * action as done (green) and -1 as failed (red).
 */
public class ActionProcessButton extends Button {

    public enum Mode {
        ENDLESS, PROGRESS
    }

    public static final int COMPLETE_COLOR = 0xff99cc00;
    public static final int ERROR_COLOR = 0xffff4444;
    public static final long ENDLESS_CYCLE_MS = 1200;

    public String progressText = "Loading\u2026";
    public String completeText = "Done";
    public String errorText = "Error";

    public Mode mode = Mode.ENDLESS;
    public int progress = 0;
    public CharSequence normalText;
    /**
     * Background used for progress 0..99. It is taken from the theme at construction and replaced
     * by setButtonColor.
     */
    public Drawable normalBackground;
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float cornerRadius;
    /**
     * Uptime at the last setProgress call with a value in 1..99; the ENDLESS band's phase is
     * measured from it.
     */
    public long progressStart;

    public ActionProcessButton(Context context) {
        this(context, null);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ActionProcessButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        normalBackground = getBackground();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * Colour of the button in the idle and progress states.
     */
    public void setButtonColor(int color) {
        normalBackground = colorBackground(color);
        // While the button shows done or failed, the new colour is only stored; it takes effect
        // when progress goes back into 0..99.
        if (progress >= 0 && progress < 100) {
            setBackground(normalBackground);
        }
    }

    public void setProgress(int progress) {
        int previous = this.progress;
        this.progress = progress;
        // Saved only on the step away from 0, so moving between the progress, done and failed
        // states does not overwrite it with their texts.
        if (previous == 0 && progress != 0) {
            // The text shown while idle, brought back when the progress returns to 0.
            normalText = getText();
        }
        if (progress == 0) {
            // Text is restored only when coming back from another state; a first setProgress(0)
            // keeps whatever text the button already has.
            if (previous != 0) {
                setText(normalText);
            }
            setBackground(normalBackground);
        } else if (progress >= 100) {
            setText(completeText);
            setBackground(colorBackground(COMPLETE_COLOR));
        } else if (progress < 0) {
            setText(errorText);
            setBackground(colorBackground(ERROR_COLOR));
        } else {
            setText(progressText);
            setBackground(normalBackground);
            // Reset on every in-progress call, so each update restarts the ENDLESS band from off
            // the left edge.
            progressStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public GradientDrawable colorBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0 && progress < 100) {
            // Drawn before the text, over the background.
            progressPaint.setColor((getCurrentTextColor() & 0x00ffffff) | 0x40000000);
            int width = getWidth();
            if (mode == Mode.ENDLESS) {
                // phase runs from 0 to 1 once every ENDLESS_CYCLE_MS, counted from progressStart.
                float phase = ((SystemClock.uptimeMillis() - progressStart) % ENDLESS_CYCLE_MS) / (float) ENDLESS_CYCLE_MS;
                float band = width / 3f;
                // The band travels from just off the left edge to just off the right. A width of
                // 300 gives a band of 100; at 600 ms into the 1200 ms cycle the phase is 0.5, so
                // left is -100 + 0.5 * 400 = 100.
                float left = -band + phase * (width + band);
                canvas.drawRect(left, 0, left + band, getHeight(), progressPaint);
                // Requests the next frame, so the animation runs for as long as the button stays
                // in progress in ENDLESS mode.
                postInvalidateOnAnimation();
            } else {
                // Example: a width of 300 at progress 40 fills 120 px from the left.
                canvas.drawRect(0, 0, width * progress / 100f, getHeight(), progressPaint);
            }
        }
        super.onDraw(canvas);
    }
}
