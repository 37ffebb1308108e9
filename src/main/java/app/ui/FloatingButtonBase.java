/*
 * Floating button base that paints its background colour into one shape layer of its LayerDrawable
 * background and derives a darker ripple colour unless one was set. The default colour comes from
 * init, and the attributes are applied right after construction.
 */
package app.ui;

import app.support.DimensionUtils;
import app.res.ViewIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class FloatingButtonBase extends RippleLayout {

    public FloatingButtonBase(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyAttributes(attributeSet);
    }

    public abstract TextView getTextView();

    @Override
    public void init(){
        this.backgroundColor = Color.parseColor("#2196f3");
    };

    public Bitmap toBitmap() {
        // Width must exceed 6dp and height 7dp, so calling this before layout makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth()-
                DimensionUtils.dpToPx(6, getResources()), getHeight()-
                DimensionUtils.dpToPx(7, getResources()), Bitmap.Config.ARGB_8888);
        return this.makeCircle(bitmap);
    }

    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        this.isEnabled();

        // If the background is not a LayerDrawable or lacks that layer, the exception is
        // swallowed: the colour is stored but not drawn.
        try {
            ((GradientDrawable)((LayerDrawable)this.getBackground()).findDrawableByLayerId(ViewIds.shape_bacground)).setColor(this.backgroundColor);
            if (!this.rippleColorSet) {
                this.rippleColor = this.withAlpha(255);
            }
        } catch (Exception e) {
            ;
        }

    }

    public void applyAttributes(AttributeSet attributeSet) {
        setAttributes(attributeSet);
    }
}
