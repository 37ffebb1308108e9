/*
 * Drops a floating button in from below: run moves it three heights down, then bounces it up over
 * 1500 ms to 24dp above where it started, going through AnimatorProxy on platforms that need it.
 */
package app.ui;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import app.support.DimensionUtils;

import android.view.animation.BounceInterpolator;

import com.jallenor.androidlib.ui.FAB.ButtonFloat;

public class FabBounceAnimation implements Runnable{
    public final ButtonFloat fab;
    public FabBounceAnimation( ButtonFloat fab){
        this.fab= fab;
    }

    @Override
    public void run() {
        float toY= (AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(fab).getY() : fab.getY())-DimensionUtils.dpToPx(24,fab.getResources());
        // The target is taken first, from the original position; e.g. y 1000 and height 56 start
        // the button at 1168.
        final float y= (AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(this.fab).getY() : this.fab.getY())+this.fab.getHeight()*3;
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(fab).setY(y);
        } else {
            fab.setY(y);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(fab,"y", new float[]{toY});
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(1500L);
        animator.start();
    }
}
