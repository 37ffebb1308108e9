/*
 * Shows the owner fragment's refresh spinner when run; the owner's refreshLayout must already be
 * set.
 */
package app.chat.ui;

public class RefreshRunnable implements Runnable {

    public final GuruTopicFragment owner;

    public RefreshRunnable(GuruTopicFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refreshLayout.setRefreshing(true);
    }
}
