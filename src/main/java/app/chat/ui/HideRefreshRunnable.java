/*
 * Turns off the refreshing indicator of the host SearchFragment's swipeRefresh when run.
 */
package app.chat.ui;

public class HideRefreshRunnable implements Runnable {
    public final SearchFragment host;

    public HideRefreshRunnable(SearchFragment host) {
        this.host = host;
    }
    @Override
    public void run() {
        host.swipeRefresh.setRefreshing(false);

    }

}
