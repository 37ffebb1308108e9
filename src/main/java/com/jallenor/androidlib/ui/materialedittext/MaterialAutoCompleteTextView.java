/*
 * Adds a label band above an auto-complete field, and a counter band below it when minCharacters
 * is set, by enlarging its padding. It then draws into those bands after the normal text drawing.
 * The padding at construction is kept as the base, and updatePadding adds the bands to it, so it
 * can run again whenever minCharacters changes. The label is floatingLabelText or, failing that,
 * the hint.
 */
package com.jallenor.androidlib.ui.materialedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView with a floating label (drawn above the text once there is text) and, when
 * a minimum character count is set, a counter below it that shows in the error colour until the
 * text is long enough.
 */
public class MaterialAutoCompleteTextView extends AutoCompleteTextView {

    public static final int ERROR_COLOR = 0xffe7492e;

    public CharSequence floatingLabelText;
    public int minCharacters;

    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int labelTextSize;
    public final int labelSpacing;
    /**
     * Padding from the layout or style before any band was added. updatePadding adds the bands to
     * it, so they are counted once instead of stacking up on each call.
     */
    public final int basePaddingTop;
    public final int basePaddingBottom;

    public MaterialAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        labelSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        labelPaint.setTextSize(labelTextSize);
        basePaddingTop = getPaddingTop();
        basePaddingBottom = getPaddingBottom();
        updatePadding();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setMinCharacters(int min) {
        minCharacters = min;
        updatePadding();
        invalidate();
    }

    public void updatePadding() {
        // The top band is always reserved, even with no label, so the text does not move when the
        // label appears.
        int top = basePaddingTop + labelTextSize + labelSpacing;
        // With minCharacters 0 or below, no bottom band is added and no counter is drawn.
        int bottom = basePaddingBottom + (minCharacters > 0 ? labelTextSize + labelSpacing : 0);
        setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Adding the scroll offsets keeps the label and counter fixed in the view while the text
        // inside it scrolls.
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();

        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        if (label != null && length() > 0) {
            labelPaint.setColor(getCurrentHintTextColor());
            // The baseline sits labelTextSize below the base top padding, so the label fills the
            // band reserved for it.
            canvas.drawText(label.toString(), left, getScrollY() + basePaddingTop + labelTextSize, labelPaint);
        }

        if (minCharacters > 0) {
            // Example: 3 characters typed with minCharacters 5 shows 3 / 5+ in ERROR_COLOR; from 5
            // characters on it is drawn in the hint colour.
            String counter = length() + " / " + minCharacters + "+";
            labelPaint.setColor(length() < minCharacters ? ERROR_COLOR : getCurrentHintTextColor());
            // Right-aligned by measuring the text with the same paint that draws it.
            float x = right - labelPaint.measureText(counter);
            // The counter's baseline is half a spacing above the base bottom padding, inside the
            // band updatePadding reserved.
            canvas.drawText(counter, x, getScrollY() + getHeight() - basePaddingBottom - labelSpacing / 2f, labelPaint);
        }
    }
}
