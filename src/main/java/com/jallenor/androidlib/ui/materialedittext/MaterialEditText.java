/*
 * Draws an optional floating label above a text field and a length counter below it, inside
 * padding bands that updatePadding adds to the padding captured at construction. setFloatingLabel
 * and setMaxCharacters change which bands exist, so both call updatePadding before redrawing.
 * setMaxCharacters also swaps the input's length filter, so the counter's limit is enforced.
 * onDraw lets the field draw first, then paints the label and the counter on top.
 */
package com.jallenor.androidlib.ui.materialedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText with a floating label (drawn above the text once there is text) and a character
 * counter below it. A maximum character count set here also limits the input.
 */
public class MaterialEditText extends EditText {

    public static final int FLOATING_LABEL_NONE = 0;
    public static final int FLOATING_LABEL_NORMAL = 1;
    public static final int FLOATING_LABEL_HIGHLIGHT = 2;

    /**
     * One of the FLOATING_LABEL_ constants; NONE removes both the top band and the label.
     */
    public int floatingLabel = FLOATING_LABEL_NORMAL;
    public CharSequence floatingLabelText;
    /**
     * 0 or below means no limit, no counter and no bottom band.
     */
    public int maxCharacters;

    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int labelTextSize;
    public final int labelSpacing;
    public final int basePaddingTop;
    public final int basePaddingBottom;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        labelSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        labelPaint.setTextSize(labelTextSize);
        basePaddingTop = getPaddingTop();
        basePaddingBottom = getPaddingBottom();
        updatePadding();
    }

    /**
     * @param mode FLOATING_LABEL_NONE, FLOATING_LABEL_NORMAL or FLOATING_LABEL_HIGHLIGHT (label in
     *             the accent of the text while the field has focus)
     */
    public void setFloatingLabel(int mode) {
        floatingLabel = mode;
        updatePadding();
        invalidate();
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    public void setMaxCharacters(int max) {
        maxCharacters = max;
        List<InputFilter> filters = new ArrayList<InputFilter>();
        for (InputFilter filter : getFilters()) {
            // Every existing LengthFilter is dropped, including one set from the layout, so at
            // most one limit is in force. The other filters are kept in their order.
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        // With a max of 0 or less no length filter is added, so the input becomes unlimited.
        if (max > 0) {
            filters.add(new InputFilter.LengthFilter(max));
        }
        setFilters(filters.toArray(new InputFilter[0]));
        updatePadding();
        invalidate();
    }

    public void updatePadding() {
        // Recomputed from the base padding each time, so switching modes back and forth does not
        // make the padding grow.
        int top = basePaddingTop + (floatingLabel != FLOATING_LABEL_NONE ? labelTextSize + labelSpacing : 0);
        int bottom = basePaddingBottom + (maxCharacters > 0 ? labelTextSize + labelSpacing : 0);
        setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();

        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        // The label is drawn only while the field has text, since the hint itself shows while it
        // is empty.
        if (floatingLabel != FLOATING_LABEL_NONE && label != null && length() > 0) {
            // Highlighting needs both HIGHLIGHT mode and focus; without focus the label uses the
            // hint colour, as in NORMAL.
            boolean highlight = floatingLabel == FLOATING_LABEL_HIGHLIGHT && hasFocus();
            labelPaint.setColor(highlight ? getCurrentTextColor() : getCurrentHintTextColor());
            canvas.drawText(label.toString(), left, getScrollY() + basePaddingTop + labelTextSize, labelPaint);
        }

        if (maxCharacters > 0) {
            // Example: 7 characters with maxCharacters 20 shows 7 / 20, and the length filter
            // keeps the count from exceeding 20.
            String counter = length() + " / " + maxCharacters;
            labelPaint.setColor(getCurrentHintTextColor());
            float x = right - labelPaint.measureText(counter);
            // The baseline is half a spacing above the base bottom padding, inside the reserved
            // band.
            canvas.drawText(counter, x, getScrollY() + getHeight() - basePaddingBottom - labelSpacing / 2f, labelPaint);
        }
    }
}
