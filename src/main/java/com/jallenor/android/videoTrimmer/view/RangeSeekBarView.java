/*
 * Draws a two-thumb range selector across the view and turns drags into percent values for the
 * start and end of a range. A touch down picks a thumb by its hit zone. Each move recomputes that
 * thumb's value from the finger position, and up or cancel ends the drag; every registered
 * RangeSeekCallback hears these as started, updated and ended, in that order. The values array is
 * shared state that onDraw reads through xOf, so every change to it is followed by invalidate.
 */
package com.jallenor.android.videoTrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import app.trimmer.listeners.RangeSeekCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar with two thumbs that mark the start (index 0) and the end (index 1) of a range. Values
 * are in percent of the bar. The thumbs sit outside the range: the start thumb to the left of its
 * place and the end thumb to the right, so the range itself spans the bar minus one thumb width on
 * each side.
 */
public class RangeSeekBarView extends View {
    /**
     * Both values are in 0..100. Drags keep values[0] <= values[1]; setThumbValue only clamps to
     * 0..100.
     */
    public final float[] values = {0f, 100f};
    /**
     * 16 dp in pixels, for example 32 px at density 2. It is the width of each thumb and of the
     * margin left at each end of the bar.
     */
    public final int thumbWidth;
    public final List<RangeSeekCallback> listeners = new ArrayList<>();

    private final Paint shadePaint = new Paint();
    private final Paint thumbPaint = new Paint();
    private final Paint linePaint = new Paint();
    /**
     * The thumb being dragged, 0 or 1, or -1 when no drag is in progress. MOVE, UP and CANCEL
     * ignore the gesture while it is -1.
     */
    private int activeThumb = -1;
    /**
     * Distance from the thumb's marked place to where the finger came down. It is subtracted on
     * every move so the thumb does not jump to the finger.
     */
    private float touchOffset;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = (int) (16 * density);
        shadePaint.setColor(Color.argb(0xB0, 0, 0, 0));
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
    }

    public void addOnRangeSeekBarListener(RangeSeekCallback listener) {
        listeners.add(listener);
    }

    /** Places a thumb from code; listeners get onSeekMoved. */
    public void setThumbValue(int index, float value) {
        values[index] = Math.max(0f, Math.min(100f, value));
        invalidate();
        for (RangeSeekCallback l : listeners) {
            l.onSeekMoved(this, index, values[index]);
        }
    }

    private float rangeWidth() {
        // Clamped to at least 1 so the divisions in xOf and onTouchEvent never divide by zero
        // before layout, or when the view is narrower than two thumbs.
        return Math.max(1, getWidth() - 2 * thumbWidth);
    }

    /** x of the place the thumb marks, on the edge of the range. */
    private float xOf(int index) {
        // Example: with thumbWidth 16 and a view width of 232 the range is 200 px, so a value of
        // 25 sits at 16 + 50 = 66.
        return thumbWidth + values[index] / 100f * rangeWidth();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float start = xOf(0);
        float end = xOf(1);
        int h = getHeight();
        // shade what is cut away
        canvas.drawRect(thumbWidth, 0, start, h, shadePaint);
        canvas.drawRect(end, 0, getWidth() - thumbWidth, h, shadePaint);
        // frame the kept range
        canvas.drawLine(start, 0, end, 0, linePaint);
        canvas.drawLine(start, h, end, h, linePaint);
        // thumbs
        canvas.drawRect(start - thumbWidth, 0, start, h, thumbPaint);
        canvas.drawRect(end, 0, end + thumbWidth, h, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float start = xOf(0);
                float end = xOf(1);
                // Each hit zone is three thumb widths: the thumb itself, one width outward and one
                // inward. With the start at 66 and thumbWidth 16, touches from 34 to 82 pick it.
                boolean onStart = x >= start - 2 * thumbWidth && x <= start + thumbWidth;
                boolean onEnd = x >= end - thumbWidth && x <= end + 2 * thumbWidth;
                if (onStart && onEnd) {
                    // both are near: take the one on the side of the touch
                    activeThumb = x < (start + end) / 2 ? 0 : 1;
                } else if (onStart) {
                    activeThumb = 0;
                } else if (onEnd) {
                    activeThumb = 1;
                } else {
                    activeThumb = -1;
                    // Returning false for a down outside both zones tells the framework this view
                    // does not want the rest of the gesture.
                    return false;
                }
                touchOffset = x - xOf(activeThumb);
                // Keeps a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                for (RangeSeekCallback l : listeners) {
                    l.onSeekStarted(this, activeThumb, values[activeThumb]);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeThumb < 0) {
                    return false;
                }
                // Inverse of xOf, with the offset removed. A touch down at 70 on a start thumb at
                // 66 gives an offset of 4; moving to 110 then gives (110 - 4 - 16) / 200 * 100 =
                // 45.
                float value = (x - touchOffset - thumbWidth) / rangeWidth() * 100f;
                if (activeThumb == 0) {
                    // The start is clamped to 0..values[1] and the end to values[0]..100, so the
                    // thumbs can meet but never cross.
                    value = Math.max(0f, Math.min(value, values[1]));
                } else {
                    value = Math.min(100f, Math.max(value, values[0]));
                }
                // Listeners hear onSeekUpdated only when the value really changes, so pushing a
                // thumb against a limit sends nothing.
                if (value != values[activeThumb]) {
                    values[activeThumb] = value;
                    invalidate();
                    for (RangeSeekCallback l : listeners) {
                        l.onSeekUpdated(this, activeThumb, value);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (activeThumb < 0) {
                    return false;
                }
                // The index is kept before activeThumb is reset, so onSeekEnded still reports
                // which thumb was released.
                int index = activeThumb;
                activeThumb = -1;
                for (RangeSeekCallback l : listeners) {
                    l.onSeekEnded(this, index, values[index]);
                }
                return true;
            }
        }
        return false;
    }
}
