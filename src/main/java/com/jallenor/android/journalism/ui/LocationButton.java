/*
 * A RelativeLayout that shows two lines of location text and an icon, with its child views looked
 * up once inflation finishes. The setters pass their view to JournalUtils.requireNonNull, so they
 * must be called only after onFinishInflate has run, on a layout that contains those ids.
 */
package com.jallenor.android.journalism.ui;

import app.journalism.util.JournalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;

public class LocationButton extends RelativeLayout {

    public TextView topLine;
    public TextView bottomLine;

    public ImageView icon;



    @SuppressWarnings("unused")
    public LocationButton(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public LocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public LocationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        topLine = findViewById(R.id.location_button_top_line);
        bottomLine = findViewById(R.id.location_button_bottom_line);
        icon = findViewById(R.id.location_on_off_icon);
    }

    public void setTopText(String text) {
        JournalUtils.requireNonNull(topLine);
        topLine.setText(text);
    }

    public void setBottomText(String text) {
        JournalUtils.requireNonNull(bottomLine);
        bottomLine.setText(text);
    }


    /**
     * Switches the icon to the attached drawable; nothing in this class switches it back.
     */
    public void showAttachedIcon() {
        JournalUtils.requireNonNull(icon);
        icon.setImageResource(R.drawable.location_attached);
    }


}
