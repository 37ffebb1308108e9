/*
 * Wraps one openDrawer call on the held activity so it can be posted to run later; unlike
 * DelayedTooltipRunnable it checks no conditions first.
 */
package app.kit.base.ui.drawer;

import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;

/**
 * Opens the drawer; posted on the first run so the user sees the entries once.
 */
public class OpenDrawerRunnable implements Runnable {

    public final AbstractNavDrawerActivity activity;

    public OpenDrawerRunnable(AbstractNavDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openDrawer();
    }
}
