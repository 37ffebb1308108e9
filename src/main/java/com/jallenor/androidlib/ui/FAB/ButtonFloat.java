/*
 * Icon-only floating action button built on FloatingButtonBase. init sets the defaults: a 24dp
 * icon, a 56dp square from defaultSize 28, elevation, shadow and the background drawable. It also
 * creates iconView. applyAttributes then reads the XML attributes iconDrawable, animate and
 * iconSize, sizes and centres iconView and adds it as a child, so it relies on init having run
 * first. When bitmapSize is set, onDraw draws a circular, slightly inset copy of the view's
 * rendered bitmap over the base drawing.
 */
package com.jallenor.androidlib.ui.FAB;

import app.res.DrawableRes;
import app.support.DimensionUtils;
import app.ui.FabBounceAnimation;
import app.ui.FloatingButtonBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Use this object when you want to show a Floating Action Button with an Icon
 */
public class ButtonFloat extends FloatingButtonBase {

    /**
     * Icon edge length in dp; it is converted to pixels only in updateIconLayout.
     */
    public int iconSize;
    public int defaultSize;
    public Drawable iconDrawable;
    public ImageView iconView;
    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyAttributes(AttributeSet attrs) {
        super.applyAttributes(attrs);
        // -1 marks "attribute not found"; an attribute present without a resource yields 0, which
        // passes the check below.
        int iconDrawable = -1;
        int attrCount = attrs.getAttributeCount();
        // Stops at the first attribute named iconDrawable.
        for(int i = 0; i < attrCount; i++){
            String attrName = attrs.getAttributeName(i);
            Log.d("res id", "res id = " + attrName);
            if(attrName.equals("iconDrawable")){
                iconDrawable = attrs.getAttributeResourceValue(i, 0);
                break;
            }
        }
        if(iconDrawable != -1){
            this.iconDrawable = getResources().getDrawable(iconDrawable);
        }

        if(this.iconDrawable != null){
            // Applied as the view's background, so it stretches to the icon's layout size.
            iconView.setBackground(this.iconDrawable);
        }

        int animateIndex = findAttributeIndex(attrs, "animate");
        // A missing attribute and a false value both mean no bounce.
        boolean animate = animateIndex != -1 && attrs.getAttributeBooleanValue(animateIndex, false);
        if (animate) {
            // Posted to run later on the UI thread instead of during attribute parsing.
            post(new FabBounceAnimation(this));
        }

        int sizeIndex = findAttributeIndex(attrs, "iconSize");
        // Read as raw text, e.g. "36dp" or "36dip".
        String sizeDimension = sizeIndex != -1 ? attrs.getAttributeValue(sizeIndex) : null;
        if(sizeDimension != null){
            float size;
            // "36dp" becomes 36.0 by stripping "dp"; "36dip" has no "dp" substring, so the else
            // branch strips "dip" and also gives 36.0. The int cast truncates fractions, so 20.5
            // becomes 20, and any other unit leaves text that Float.parseFloat rejects.
            if(sizeDimension.indexOf("dp") != -1){
                size = Float.parseFloat(sizeDimension.replace("dp", ""));
            }else{
                size = Float.parseFloat(sizeDimension.replace("dip", ""));
            }

            this.iconSize = (int) size;
        }
        updateIconLayout();
        // Added once, after its layout params are in place.
        addView(iconView);
    }

    @Override
    public void init() {
        super.init();
        // iconView must exist before applyAttributes uses it.
        this.iconView = new ImageView(getContext());
        this.iconSize = 24;
        this.defaultSize = 28;
        elevation = 3f;
        shadowRadius = 5;

        // 28 * 2 = 56 for both width and height.
        width = defaultSize * 2;
        height = defaultSize * 2;
        backgroundResId = DrawableRes.background_button_float;
    }

    /**
     * Function to round the Bitmap to a Circle
     */
    public Bitmap makeCircular (Bitmap bitmap) {
        // The output has the same size and an alpha channel, so pixels outside the circle stay
        // transparent.
        Bitmap output = Bitmap.createBitmap (bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (output);

        final int color = 0xff424242;
        final Paint paint = new Paint ();
        final Rect rect = new Rect (0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias (true);
        canvas.drawARGB (0, 0, 0, 0);
        paint.setColor (color);
        // The radius is half the width, so a non-square bitmap is clipped by a circle that fits
        // its width.
        canvas.drawCircle (bitmap.getWidth () / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);

        // SRC_IN keeps the source bitmap's pixels only where the opaque circle was drawn; the
        // paint colour serves only as that mask.
        paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap (bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Update the layout size of the Icon (Bitmap)
     */
    public final void updateIconLayout() {
        // Square params of iconSize dp converted to pixels, e.g. 24dp at density 2.0 gives 48px,
        // centred in the parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DimensionUtils.dpToPx(iconSize, getResources()),
                DimensionUtils.dpToPx(iconSize, getResources()));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iconView.setLayoutParams(layoutParams);
    }

    public ImageView getIcon() {
        return iconView;
    }

    @Override
    @Deprecated
    public TextView getTextView() {
        // An icon-only button has no text view, so callers always get null.
        return null;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public int getIconSize() {
        return iconSize;
    }

    /**
     * Creating the button on Canvas
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bitmapSize comes from the base class; -1 skips the circular overlay.
        if(bitmapSize != -1){
            Rect from = new Rect(0, 0, getWidth(), getHeight());
            // The destination is inset by 1dp on the left and right and by 2dp on the top and
            // bottom, so the full-size bitmap is scaled slightly down into it.
            Rect to = new Rect(DimensionUtils.dpToPx(1.0F, getResources()), DimensionUtils.dpToPx(2.0F, getResources())
                    , getWidth() - DimensionUtils.dpToPx(1.0F, getResources()), getHeight() - DimensionUtils.dpToPx(2.0F, getResources()));

            Bitmap bitmap = toBitmap();
            bitmap = makeCircular(bitmap);
            canvas.drawBitmap(bitmap, from, to, null);
        }

        invalidate();
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        // Sets the drawable as the ImageView's content, whereas the attribute path sets it as the
        // background.
        this.iconView.setImageDrawable(iconDrawable);
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
        // Re-applies the layout params so the new size takes effect.
        updateIconLayout();
    }

    /**
     * Linear scan that returns the index of the first matching name, or -1 if there is none.
     */
    private int findAttributeIndex(AttributeSet attrs, String name) {
        int attrCount = attrs.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return i;
            }
        }
        return -1;
    }
}
