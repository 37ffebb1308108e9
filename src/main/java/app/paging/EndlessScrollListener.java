package app.paging;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Track scroll movements and load more data as required
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    public int visibleThreshold = 2;
    // The index of the last page that was requested
    public int currentPage = 1;
    // The total number of items in the dataset after the last load
    public int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    public boolean loading = true;
    public LinearLayoutManager layoutManager;

    public int visibleItemCount;
    public int totalItemCount;
    public int firstVisibleItem ;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Callback method to be invoked when the RecyclerView has been scrolled. This will be
     * called after the scroll has completed.
     */

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // While loading, no new page is requested until the item count grows past the last
        // recorded total. If a load adds no items, loading stays true and paging stops.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // Example: with 20 items, 5 children on screen and a threshold of 2, a load fires once the
        // first visible position reaches 13, since 20 - 5 <= 13 + 2.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            currentPage++;
            onLoadMore(currentPage);
            // This is set after onLoadMore so that later scroll events past the same threshold do
            // not request the page again.
            loading = true;
        }
    }

    public   abstract void onLoadMore(int currentPage);
}
