/*
 * Wraps a setRefreshing call with a fixed state so it can be run later; refreshLayout is read only
 * when the runnable runs.
 */
package app.chat.ui;

public class RefreshRunnable2 implements Runnable {
    public final GuruMasterFragment fragment;
    public final boolean refreshing;

    public RefreshRunnable2(GuruMasterFragment fragment, boolean refreshing) {
        this.fragment = fragment;
        this.refreshing = refreshing;
    }

    @Override
    public void run() {
        fragment.refreshLayout.setRefreshing(refreshing);
    }
}
