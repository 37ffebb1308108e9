package com.jallenor.android.journalism.imagecropper;

import app.kit.core.base.image.CropWindow;
import app.kit.core.base.image.ZoomImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Image view that draws crop windows over the zoomable image and lets one finger move or resize
 * them. Each window's matrix is kept in step with the image on every pan, zoom and layout.
 */
public class CropImageView extends ZoomImageView {
    public float touchX;
    public float touchY;
    /**
     * Drawn in list order. On ACTION_DOWN the first window in this order that is hit takes the
     * touch.
     */
    public ArrayList<CropWindow> cropWindows = new ArrayList<>();
    public CropWindow selectedWindow;
    public int dragMode; // edge bits (2 left, 4 right, 8 top, 16 bottom) when resizing,
                         // 32 when moving the whole window
    public int pointerId; // only track one finger at a time to prevent bugs
                          // from multiple touch scenarios.
    public Context hostActivity;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void addCropWindow(CropWindow window){
        cropWindows.add(window);
        invalidate();
    }

    @Override
    public void pan(float distanceX, float distanceY){
        // Each window gets the same translation as the image, so it stays over the same part of
        // the image.
        displayMatrix.postTranslate(distanceX, distanceY);
        for (CropWindow window : cropWindows){
            window.matrix.postTranslate(distanceX, distanceY);
            window.update();
        }
    }

    @Override
    public void zoomAround(float scaleBy, float x, float y){
        super.zoomAround(scaleBy, x, y);
        for (CropWindow window : cropWindows){
            // Matrices are reset from the unrotated matrix, not scaled, so a window's own
            // translation is replaced here.
            window.matrix.set(getUnrotatedMatrix());
            window.update();
        }
    }

    /* recompute bounds, then gently animate it into place and redraw it */
    public final void fitWindow(CropWindow window){
        // Zoom so that the window takes at most 0.6 of the view width and
        // 0.6 of the view height, never zooming out below 1

        Rect lastRect = window.lastRect;
        float imageWidth = lastRect.width();
        float imageHeight = lastRect.height();

        // Example: a view of 1000x800 and a lastRect of 200x100 give min(3.0, 4.8) = 3, so the
        // scale is multiplied by 3.
        float zoom = Math.min(getWidth() / imageWidth * 0.6F, getHeight() / imageHeight * 0.6F);
        float maxZoom = Math.max(1, getScale() * zoom);
        // Zooms only when the target differs from the current scale by more than 10% of the
        // target. Scale 2 with target 2.1 gives 0.048, so nothing happens.
        if (Math.abs(maxZoom - getScale()) / maxZoom > 0.1){
            // The crop rect's centre, mapped through the unrotated matrix, is the pivot for the
            // 300 ms zoom.
            float x[] = {window.cropRect.centerX(), window.cropRect.centerY()};
            getUnrotatedMatrix().mapPoints(x);
            zoomTo(maxZoom, x[0], x[1], 300);
        }

        // scroll the crop window to the visible area
        Rect r = window.lastRect;
        // A window sticking out on the left or top gives a positive delta. One sticking out on the
        // right or bottom gives a negative offset. Left and top win when both occur: left -30
        // against the view's own left edge 0 pans by +30.
        final int deltaX = Math.max(0, -r.left);
        final int offsetX = Math.min(0, getWidth() - r.right);
        final int deltaY = Math.max(0, -r.top);
        final int offsetY = Math.min(0, getHeight() - r.bottom);
        final int panX = (deltaX != 0) ? deltaX : offsetX;
        final int panY = (deltaY != 0) ? deltaY : offsetY;
        if (panX != 0 || panY != 0) {
            panBy(panX, panY);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas){
        super.onDraw(canvas);
        for (CropWindow window : cropWindows){
            window.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);

        // Window matrices are not synced while sharedInstance is null.
        if (sharedInstance == null) return;
        for (CropWindow window : cropWindows){
            window.matrix.set(getUnrotatedMatrix());
            window.update();
            if (window.needsFit){
                fitWindow(window);
            }
        }
    }

    //return false to send the event to other views
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        // hostActivity must be a CropImageActivity, or this cast throws. While the crop is locked,
        // touches go to other views.
        CropImageActivity activity = (CropImageActivity) hostActivity;
        if (activity.isCropLocked())
            return false;

        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN: {
                for (CropWindow w : cropWindows) {
                    float x = e.getX();
                    float y = e.getY();
                    Rect r = w.getDisplayRect();

                    // Check the edges first: 2 left, 4 right, 8 top, 16 bottom
                    float allowance = 20;
                    // An edge only counts within its own span plus the allowance, so a point far
                    // beyond a corner is no hit.
                    boolean verticalCheck = (y >= (r.top - allowance)) && (y < (r.bottom + allowance));
                    boolean horizCheck = (x >= (r.left - allowance)) && (x < (r.right + allowance));
                    // 1 means "no hit". Edge bits are ORed, so grabbing a corner gives a
                    // combination, such as 2|8 = 10 for left and top. 32 is used only inside the
                    // rect when no edge matched.
                    int result = 1;
                    if ((Math.abs(r.left - x) < allowance) && verticalCheck) result |= 2;
                    if ((Math.abs(r.right - x) < allowance) && verticalCheck) result |= 4;
                    if ((Math.abs(r.top - y) < allowance) && horizCheck) result |= 8;
                    if ((Math.abs(r.bottom - y) < allowance) && horizCheck) result |= 16;
                    if ((result == 1) && r.contains((int)x, (int)y)) result = 32;
                    if (result != 1) {
                        dragMode = result;
                        selectedWindow = w;
                        touchX = e.getX();
                        touchY = e.getY();

                        //track only 1 finger
                        pointerId = e.getPointerId(e.getActionIndex());
                        CropWindow.Mode newMode = dragMode == 32 ? CropWindow.Mode.Move : CropWindow.Mode.Grow;
                        if (newMode != w.mode) {
                            w.mode = newMode;
                            w.view.invalidate();
                        }
                        // This break leaves the for loop, not the switch. The return below still
                        // runs.
                        break;
                    }
                }

                //ZoomImageView treats a swipe with no pinch to zooming so we need to prevent that
                //by saying that the event was handled
                return true;
            }
            // Fits the released window into view and clears its mode. centerImage runs even when
            // no window was held.
            case MotionEvent.ACTION_UP:{
                if (selectedWindow != null){
                    fitWindow(selectedWindow);
                    CropWindow.Mode newMode = CropWindow.Mode.None;
                    if (newMode != selectedWindow.mode) {
                        selectedWindow.mode = newMode;
                        selectedWindow.view.invalidate();
                    }
                }
                selectedWindow = null;
                centerImage(); //bring it into the correct offset
                return true;
            }
            // A cancelled gesture releases the held window. ACTION_OUTSIDE falls through to the
            // final return true, leaving the selection and drag mode as they are.
            case MotionEvent.ACTION_CANCEL:
                if (selectedWindow != null && selectedWindow.mode != CropWindow.Mode.None) {
                    selectedWindow.mode = CropWindow.Mode.None;
                    selectedWindow.view.invalidate();
                }
                selectedWindow = null;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_MOVE:{
                // For ACTION_MOVE the action index is 0, so this compares the id of the event's
                // first pointer.
                if (selectedWindow != null && e.getPointerId(e.getActionIndex()) == pointerId){
                    CropWindow w = selectedWindow;
                    int mode = dragMode;
                    // These are deltas since the previous move, because touchX/touchY are reset at
                    // the end of each move.
                    float tx = e.getX() - touchX;
                    float ty = e.getY() - touchY;
                    Rect r = w.getDisplayRect();

                    if (mode == 32){

                        //move the whole crop window, scaled to be consistent with the image
                        float dx = w.cropRect.width() / r.width() * tx;
                        float dy = w.cropRect.height() / r.height() * ty;

                        //lastRect used to compute invalidate area
                        Rect lastRect = new Rect(w.lastRect);
                        w.cropRect.offset(dx, dy);

                        //we may have gone too far, so clip to frame
                        w.cropRect.offset(Math.max(0, w.bounds.left - w.cropRect.left), Math.max(0, w.bounds.top - w.cropRect.top));
                        w.cropRect.offset(Math.min(0, w.bounds.right - w.cropRect.right), Math.min(0, w.bounds.bottom - w.cropRect.bottom));

                        w.lastRect = w.getDisplayRect();
                        lastRect.union(w.lastRect);
                        //expand the invalidation rectangle the amount of the padding
                        //to make sure we catch the area in need of invalidation
                        lastRect.inset(-((int) w.padding), -((int) w.padding));
                        w.view.invalidate(lastRect);
                    } else {
                        float dx = (mode & 6) == 0 ? 0 : tx; //x movement only when a left or right edge is held
                        float dy = (mode & 24) == 0 ? 0 : ty; //y movement only when a top or bottom edge is held
                        float a1 = w.cropRect.width() / r.width();
                        float a2 = w.cropRect.height() / r.height();
                        dx = a1 * dx; //scale to be consistent with image
                        dy = a2 * dy; //scale to be consistent with image
                        // inset(-dx, -dy) grows both sides around the centre. At ratio 2, dragging
                        // the right edge 10 px outward gives dx 20, so the width grows by 40.
                        dx *= (mode & 2) != 0 ? -1 : 1; //expand the window in the correct direction
                        dy *= (mode & 8) != 0 ? -1 : 1; //expand the window in the correct direction

                        // When both deltas are set, as for a corner, the width change decides the
                        // height: height = width / aspectRatio.
                        if (w.fixedAspect) {
                            // keep the aspect ratio locked on the x-axis
                            // if the crop area width changes.
                            if (dx != 0)
                                dy = dx / w.aspectRatio;
                            // otherwise keep it locked on the y-axis
                            else if (dy != 0)
                                dx = (w.aspectRatio * dy);
                        }

                        RectF nwRect = new RectF(w.cropRect);
                        //adjust the rectangle
                        if (dx > 0 && (2 * dx + nwRect.width()) > w.bounds.width()){
                            dx = (w.bounds.width() - nwRect.width()) / 2;
                            if (w.fixedAspect)
                                dy = dx / w.aspectRatio;
                        }

                        // Checked after the width, so with a fixed aspect this may shrink dx
                        // again.
                        if (dy > 0 && (2 * dy + nwRect.height()) > w.bounds.height()){
                            dy = (w.bounds.height() - nwRect.height()) / 2;
                            if (w.fixedAspect)
                                dx = dy * w.aspectRatio;
                        }

                        nwRect.inset(-dx, -dy);

                        //make sure it doesn't get flipped
                        if (nwRect.width() < 25f) nwRect.inset(-(25f - nwRect.width()) / 2, 0);
                        final float floor;
                        if (w.fixedAspect) {
                            floor = 25f / w.aspectRatio;
                        } else {
                            floor = 25f;
                        }
                        if (nwRect.height() < floor) nwRect.inset(0, -(floor - nwRect.height()) / 2);

                        //clip to bounds
                        if (nwRect.left < w.bounds.left) nwRect.offset(w.bounds.left - nwRect.left, 0);
                        else if (nwRect.right > w.bounds.right) nwRect.offset(-(nwRect.right - w.bounds.right), 0);
                        if (nwRect.top < w.bounds.top) nwRect.offset(0, w.bounds.top - nwRect.top);
                        else if (nwRect.bottom > w.bounds.bottom) nwRect.offset(0, -(nwRect.bottom - w.bounds.bottom));

                        w.cropRect.set(nwRect);

                        w.lastRect = w.getDisplayRect();

                        //invalidate the entire view
                        w.view.invalidate();
                    }

                    touchX = e.getX();
                    touchY = e.getY();
                }
                // At scale 1 the image is recentred on every move, whether or not a window is
                // held.
                if (getScale() == 1) centerImage(); //bring back into the correct offset
            }
        }
        // Every event is consumed unless the crop is locked.
        return true;
    }

}
