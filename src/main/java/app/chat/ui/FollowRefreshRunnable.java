/*
 * Sets the activity's refreshLayout spinner to the on or off state captured at construction, as a
 * Runnable that can be posted to run later.
 */
package app.chat.ui;

import com.jallenor.android.journalism.ui.FollowItemsActivity;

public class FollowRefreshRunnable implements Runnable {
    public final FollowItemsActivity activity;
    public final boolean refreshing;
    public FollowRefreshRunnable(FollowItemsActivity activity, boolean refreshing){
        this.activity=activity;
        this.refreshing=refreshing;
    }

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(refreshing);
    }
}
