/*
 * Makes CENTER_CROP the default scale type of an ImageView, while still honouring a scale type
 * given in the layout.
 */
package com.jallenor.androidlib.ui.utils.imageutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that crops by default: unless the layout names another scale type, the image is
 * scaled to cover the whole view and centred, and what is left over is cut off.
 */
public class CropImageView extends ImageView {

    /**
     * Namespace of the framework's own XML attributes, used to look up scaleType among the
     * layout's attributes.
     */
    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only the layout's own attributes are read, so a scale type given through a style alone
        // is replaced by CENTER_CROP.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }
}
