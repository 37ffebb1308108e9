package app.chat.ui;

import app.helpers.AppUtils;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

/**
 * OnQueryTextListener detects the change in user's input in SearchView and updates the chat list
 * with a call to getLoaderManager().restartLoader(pageMode, bundle, fragment);
 *
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final ChatListFragment fragment;

    public SearchQueryListener(ChatListFragment chatsListFragment) {
        this.fragment = chatsListFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Consumes submit, since the list is already filtered on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        // Runs on every keystroke; an empty string is passed when the field is cleared.
        Bundle bundle = AppUtils.bundleString("searchQuery", s);
        if (fragment.getLoaderManager() != null) {
            // Replaces any running loader with this id, so only the newest query's results are
            // delivered.
            fragment.getLoaderManager().restartLoader(fragment.pageMode,bundle, fragment);
        }
        return true;
    }

}
