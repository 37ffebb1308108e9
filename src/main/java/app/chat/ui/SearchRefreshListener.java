/*
 * Handles pull-to-refresh on ContactForwardFragment by turning on its spinner and reloading
 * contacts with the current search text, trimmed.
 */
package app.chat.ui;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SearchRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final ContactForwardFragment searchOwner;

    public SearchRefreshListener(ContactForwardFragment theParent) {
        searchOwner = theParent;
    }

    @Override
    public void onRefresh() {

        if (searchOwner.swipeRefresh != null) {
            searchOwner.swipeRefresh.setRefreshing(true);
        }
        SearchView searchView = searchOwner.searchView;
        if (searchView != null) {
            String query = String.valueOf(searchView.getQuery());
            // A query that reads "null" in any case is treated as empty, so loadContacts gets "";
            // with no search view nothing is loaded.
            if (!"null".equalsIgnoreCase(query.trim()))
                searchOwner.loadContacts(query.trim());
            else
                searchOwner.loadContacts("");
        }
    }
}
