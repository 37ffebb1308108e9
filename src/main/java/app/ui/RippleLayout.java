/*
 * A touch sets the ripple centre and a starting radius. Each makeCircle call then draws one frame
 * and enlarges the radius until it spans the view's width. bitmapSize being -1 is the only sign
 * that no ripple is active. setAttributes adds the ripple colour and applies the size and
 * elevation fields that a subclass filled in during construction.
 */
package app.ui;

import app.support.DimensionUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A coloured layout that answers touches with a ripple: a circle in rippleColor that starts where
 * the finger went down and grows until it covers the view. Subclasses draw it by passing a bitmap
 * to makeCircle from onDraw while bitmapSize is not -1, and invalidate until it is -1 again.
 *
 * Subclass init() fills width, height (dp), elevation and shadowRadius; init() runs inside the
 * ColoredLayout constructor, so those fields have no initializers here that would overwrite them.
 */
public abstract class RippleLayout extends ColoredLayout {

    /** The ripple's colour; FloatingButtonBase derives it from the background unless rippleColorSet. */
    public int rippleColor;
    /** True once a "rippleColor" attribute gave the ripple its own colour. */
    public boolean rippleColorSet;
    /** Shadow elevation in dp. */
    public float elevation;
    /** Size in dp of the shadow the background drawable paints around the button. */
    public int shadowRadius;
    /** Minimum size in dp. */
    public int width, height;
    /** Radius in px of the ripple being drawn, or -1 while there is none. */
    public int bitmapSize = -1;

    /**
     * Centre of the ripple in view pixels, taken from the ACTION_DOWN position.
     */
    public float rippleX, rippleY;
    /** How far in dp the ripple grows per frame. */
    public float rippleSpeed = 4f;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * After the ColoredLayout attributes: an explicit "rippleColor" (resource or literal, empty
     * namespace like "background"), then the minimum size and the elevation set by init().
     */
    @Override
    public void setAttributes(AttributeSet attrs) {
        super.setAttributes(attrs);
        // A resource reference wins over a literal colour; -1 means the attribute is absent in
        // either form.
        int rippleResId = attrs.getAttributeResourceValue("", "rippleColor", -1);
        if (rippleResId != -1) {
            rippleColor = getResources().getColor(rippleResId);
            rippleColorSet = true;
        } else {
            // A literal colour whose int value is -1 is read as absent and leaves rippleColor
            // unset.
            int color = attrs.getAttributeIntValue("", "rippleColor", -1);
            if (color != -1) {
                rippleColor = color;
                rippleColorSet = true;
            }
        }
        // Sizes are kept in dp and converted here; zero or a negative value leaves the minimum
        // unchanged.
        if (width > 0) {
            setMinimumWidth(DimensionUtils.dpToPx(width, getResources()));
        }
        if (height > 0) {
            setMinimumHeight(DimensionUtils.dpToPx(height, getResources()));
        }
        // setElevation exists only from API 21, so older devices skip it.
        if (elevation > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(DimensionUtils.dpToPx(elevation, getResources()));
        }
    }

    /**
     * Starts a ripple where the finger goes down and drops it when the finger leaves the view or
     * the gesture is cancelled. Clicks are left to the layout's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    rippleX = event.getX();
                    rippleY = event.getY();
                    // The starting radius is a third of the height: a view 90 px tall starts at 30
                    // px.
                    bitmapSize = getHeight() / 3;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only leaving the view's bounds stops the ripple; moves inside the view leave
                    // it running.
                    if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) {
                        bitmapSize = -1;
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    bitmapSize = -1;
                    invalidate();
                    break;
                // ACTION_UP is not handled, so a started ripple keeps growing to full width after
                // the finger lifts.
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Paints the current ripple into output and grows it by one step. Once it is as wide as the
     * view the ripple ends and bitmapSize goes back to -1. Returns output.
     */
    public Bitmap makeCircle(Bitmap output) {
        if (bitmapSize != -1) {
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(rippleColor);
            canvas.drawCircle(rippleX, rippleY, bitmapSize, paint);
            // The step is rippleSpeed dp in pixels: 4 dp at density 2 adds 8 px per frame.
            bitmapSize += DimensionUtils.dpToPx(rippleSpeed, getResources());
            // With a view 200 px wide, starting at 30 and stepping by 8, frames draw radii 30 to
            // 198; the radius then reaches 206 and the ripple ends.
            if (bitmapSize >= getWidth()) {
                bitmapSize = -1;
            }
        }
        return output;
    }
}
