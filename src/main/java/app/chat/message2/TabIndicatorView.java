/*
 * Draws the selection underline of a tab strip beneath the selected child and adds a full-width
 * bottom border. As positionOffset grows from 0 to 1, the underline slides toward the next child
 * and its color blends toward that child's color. selectedPosition and positionOffset are public
 * fields read only in onDraw. The color comes from tabColors when it is set, otherwise from a
 * default colorizer holding a single color.
 */
package app.chat.message2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.jallenor.android.journalism.utils.SlidingTabLayout;

public class TabIndicatorView extends LinearLayout {
    public int selectedPosition;
    public float positionOffset;

    public final Paint bottomBorderPaint;
    public final Paint indicatorPaint;

    public final int bottomBorderHeight;
    public final int indicatorHeight;

    public SlidingTabLayout.TabColorizer tabColors;
    public final DefaultTabColors defaultColors;
    public final int dividerColor;



    public TabIndicatorView(Context context) {
        super(context, null);
        // LinearLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int fgColor = outValue.data;
        // The border color is the theme foreground at 15 percent alpha: 255 * 0.15 truncated to
        // 38.
        dividerColor = Color.argb((int) (255 * 0.15f), Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor));

        defaultColors = new DefaultTabColors();
        defaultColors.setColors(0xFF33B5E5);

        bottomBorderPaint = new Paint();
        // Multiplying by zero makes the border zero pixels high, so the last drawRect in onDraw
        // covers no area.
        bottomBorderHeight = (int) (0 * density);
        bottomBorderPaint.setColor(dividerColor);

        indicatorPaint = new Paint();
        // Three density-independent pixels, for example 6 px at density 2.
        indicatorHeight = (int) (3 * density);
    }

    public static class DefaultTabColors implements SlidingTabLayout.TabColorizer {

        private int[] colors;

        public DefaultTabColors() {
        }

        @Override
        public final int getIndicatorColor(int position) {
            // Colors cycle by position, so with the single default color every tab gets the same
            // color. setColors must be called first, or colors is null.
            return colors[position % colors.length];
        }

        public void setColors(int... colors) {
            this.colors = colors;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = tabColors != null ? tabColors : defaultColors;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation between the edges of the two tabs: a left of 0, a next left
                // of 200 and an offset of 0.25 give 50.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderHeight, getWidth(), height, bottomBorderPaint);
    }

    /**
     * ratio weights color1, and onDraw passes the next tab's color first, so an offset of 0.25
     * takes a quarter of the next color. The alpha is dropped and the result is opaque.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRation = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
