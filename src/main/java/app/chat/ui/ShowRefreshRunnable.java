/*
 * Turns on the refreshing indicator of the host SearchFragment's swipeRefresh when run.
 */
package app.chat.ui;

public class ShowRefreshRunnable implements Runnable {
    public final SearchFragment host;

    public ShowRefreshRunnable(SearchFragment host) {
        this.host = host;
    }
    @Override
    public void run() {
        host.swipeRefresh.setRefreshing(true);
    }
}
