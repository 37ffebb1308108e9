/*
 * Shows the home tooltip when run, usually after a delay. Every condition is checked at run time
 * because, since posting, the activity may have finished, the drawer may have closed or the
 * tooltip may already have been shown.
 */
package app.kit.base.ui.drawer;

import com.jallenor.androidlib.ui.navdrawer.AbstractNavDrawerActivity;

/**
 * Shows the home tooltip once the first-run delay has passed. It follows the rule the drawer
 * applies when it is opened: only for a logged-in user, only while the drawer is open and only
 * until the tooltip has been shown once.
 */
public class DelayedTooltipRunnable implements Runnable {

    public final AbstractNavDrawerActivity activity;

    public DelayedTooltipRunnable(AbstractNavDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // isFinishing is tested first, so an activity that is closing is never asked about its
        // drawer.
        if (!activity.isFinishing() && activity.isDrawerOpen() && activity.isUserLoggedIn()
                && AbstractNavDrawerActivity.getSetting(activity, "tooltip_home", "false").equals("false")) {
            activity.showHomeTooltip();
        }
    }
}
