package app.chat.message2;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class ZoomFadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // position is the page's offset in page widths, where 0 is centered. At 0.05 the scale is
        // 0.95 and alpha 0.95; at 0.5 the scale clamps to 0.9 and alpha is 0.5. Off-screen pages
        // get alpha 0 but keep their last scale.
        if (position < -1) {
            // This page is way off-screen to the left.
            view.setAlpha(0f);
        } else if (position <= 1) { // [-1,1]
            // Scale the page down (between 0.9 and 1)
            view.setScaleX(Math.max(0.90f, 1 - Math.abs(position)));
            view.setScaleY(Math.max(0.90f, 1 - Math.abs(position)));

            // Fade the page relative to its distance from the center.
            view.setAlpha(Math.max(0.1f, 1 - Math.abs(position)));
        } else {
            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
