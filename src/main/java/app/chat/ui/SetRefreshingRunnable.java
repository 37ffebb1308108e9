package app.chat.ui;

/**
 * Runnable for setting the value of Swipe down to refresh icon
 *
 */
public class SetRefreshingRunnable implements Runnable{

    /*Set to either true or false according to state of refresh icon*/
    public final boolean refreshing;

    /*Fragment instance of the current guru fragment*/
    public final GuruFragment fragment;


    /**
     * set a runnable to refresh the icon for swipe to refresh
     * @param wrapped the fragment for guru list
     * @param refreshing boolean value whether the refresh icon is to be shown or not
     */
    public SetRefreshingRunnable(GuruFragment wrapped, boolean refreshing) {
        this.fragment = wrapped;
        this.refreshing = refreshing;
    }

    /**
     * fragment.swipeRefresh must be set by the time this runs; the state was fixed when the
     * runnable was built.
     */
    @Override
    public void run() {
        /*Set refresh icon visibility*/
        fragment.swipeRefresh.setRefreshing(refreshing);

    }
}
