/*
 * Keeps a crop rectangle for a host view and paints it over the image. setup must run before draw,
 * because draw reads lastRect and getDisplayRect reads matrix. Whoever changes cropRect or matrix
 * afterwards calls update, which recomputes lastRect and invalidates the view so that draw
 * repaints. draw dims four bands around lastRect, adds the grid while mode is not None, then
 * paints the outline and four edge handles.
 */
package app.kit.core.base.image;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop rectangle shown over an image. cropRect and bounds are in bitmap coordinates; matrix
 * maps them onto the view, and lastRect is cropRect on screen as last computed. The area outside
 * the window is dimmed; while the window is moved or resized a rule-of-thirds grid shows.
 */
public class CropWindow {
    public enum Mode { None, Move, Grow }

    public final View view;
    public Matrix matrix;
    public RectF cropRect;
    public RectF bounds;
    public Rect lastRect;
    public Mode mode = Mode.None;
    public boolean fixedAspect;
    /** Width over height of the window while fixedAspect holds. */
    public float aspectRatio;
    /** The view zooms and scrolls to the window on each layout. */
    public boolean needsFit;
    /** Radius of the handles, drawn beyond the window's edges. */
    public float padding;

    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Paint gridPaint = new Paint();

    public CropWindow(View view) {
        this.view = view;
        float density = view.getResources().getDisplayMetrics().density;
        padding = 12 * density;
        outsidePaint.setColor(Color.argb(0x88, 0, 0, 0));
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setAntiAlias(true);
        gridPaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        gridPaint.setStrokeWidth(1 * density);
    }

    /** Places the window at cropRect within the image bounds, shown through matrix. */
    public void setup(Matrix matrix, RectF bounds, RectF cropRect, boolean fixedAspect) {
        // The matrix is copied, so later changes to the caller's matrix only show after setup runs
        // again; bounds and cropRect are kept as given.
        this.matrix = new Matrix(matrix);
        this.bounds = bounds;
        this.cropRect = cropRect;
        this.fixedAspect = fixedAspect;
        // Taken from the starting rectangle: 300 by 200 gives 1.5.
        this.aspectRatio = cropRect.width() / cropRect.height();
        update();
    }

    /** Recomputes lastRect after cropRect or matrix changed, and redraws. */
    public void update() {
        lastRect = getDisplayRect();
        view.invalidate();
    }

    /** cropRect mapped onto the view. */
    public Rect getDisplayRect() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        // Rounds to whole pixels, e.g. left 10.4 becomes 10 and right 110.6 becomes 111.
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    public void draw(Canvas canvas) {
        Rect r = lastRect;
        int w = view.getWidth();
        int h = view.getHeight();
        // Full-width strips above and below, then side strips only between r.top and r.bottom, so
        // the bands meet without overlap and nothing is dimmed twice.
        canvas.drawRect(0, 0, w, r.top, outsidePaint);
        canvas.drawRect(0, r.bottom, w, h, outsidePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, outsidePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, outsidePaint);
        if (mode != Mode.None) {
            // For a 300 by 150 window the lines fall 100 and 200 px from the left and 50 and 100
            // px from the top.
            float thirdX = r.width() / 3f;
            float thirdY = r.height() / 3f;
            canvas.drawLine(r.left + thirdX, r.top, r.left + thirdX, r.bottom, gridPaint);
            canvas.drawLine(r.left + 2 * thirdX, r.top, r.left + 2 * thirdX, r.bottom, gridPaint);
            canvas.drawLine(r.left, r.top + thirdY, r.right, r.top + thirdY, gridPaint);
            canvas.drawLine(r.left, r.top + 2 * thirdY, r.right, r.top + 2 * thirdY, gridPaint);
        }
        canvas.drawRect(r, outlinePaint);
        // Handles sit on the edge midpoints, with half of each circle outside the window.
        float radius = padding / 2;
        canvas.drawCircle(r.left, r.centerY(), radius, handlePaint);
        canvas.drawCircle(r.right, r.centerY(), radius, handlePaint);
        canvas.drawCircle(r.centerX(), r.top, radius, handlePaint);
        canvas.drawCircle(r.centerX(), r.bottom, radius, handlePaint);
    }
}
