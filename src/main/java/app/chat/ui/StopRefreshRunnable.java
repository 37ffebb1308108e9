/*
 * Turns off the refresh indicator on the host GuruTopicFragment's refreshLayout when run.
 */
package app.chat.ui;

public class StopRefreshRunnable implements Runnable {
    public final GuruTopicFragment host;

    public StopRefreshRunnable(GuruTopicFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.refreshLayout.setRefreshing(false);
    }
}
