/*
 * Base for layouts with a background colour: subclasses set their defaults in init, and
 * setAttributes applies minimum sizes and a background taken from the resource field or from a
 * background attribute. withAlpha gives a darker shade of the background colour for other effects.
 */
package app.ui;

import app.support.DimensionUtils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ColoredLayout extends RelativeLayout {

    public int minHeight;

    public int minWidth;

    public int backgroundColor;

    public int backgroundResId=-1;

    public ColoredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs inside this constructor, before any subclass field initializers, so values it
        // sets can be overwritten by them.
        init();
    }

    /**
     * Drops the colour's own alpha, lowers red, green and blue by 30 each with a floor of 0, then
     * applies the given alpha; e.g. #2196f3 with 255 gives argb(255, 3, 120, 213).
     */
    public int withAlpha(int alpha){
        int color = backgroundColor;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;
        int red = (color >> 16) & 0xFF;

        red = (red - 30);
        if(red<0){
            red=0;
        }
        green = (green - 30);
        if(green<0){
            green=0;
        }
        blue = (blue - 30);
        if(blue<0){
            blue=0;
        }
        return Color.argb(alpha,red, green, blue);

    }

    public abstract void init();

    /**
     * This method set's background if available in resource. Get it applied to widget.
     */
    public void setAttributes(AttributeSet attrs) {
        setMinimumHeight(DimensionUtils.dpToPx(minHeight, getResources()));
        setMinimumWidth(DimensionUtils.dpToPx(minWidth, getResources()));
        if (backgroundResId != -1 && !isInEditMode()) {
            setBackgroundResource(backgroundResId);
        }
        setBackgroundAttributes(attrs);


    }

    public void setBackgroundAttributes(AttributeSet attrs) {
        int backgroundResId = attrs.getAttributeResourceValue("", "background", -1);
        if (backgroundResId != -1) {
            setBackgroundColor(getResources().getColor(backgroundResId));
        } else {
            int background = attrs.getAttributeIntValue("", "background", -1);
            if (background != -1 && !isInEditMode()) {
                setBackgroundColor(background);
            } else {
                setBackgroundColor(backgroundColor);
            }
        }
    }
}
