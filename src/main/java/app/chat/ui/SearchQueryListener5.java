/*
 * Search-query listener that restarts the owner's loader, keyed by its pageMode, with each changed
 * query text under searchQuery; a submit is consumed and does nothing more.
 */
package app.chat.ui;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;

public class SearchQueryListener5 implements SearchView.OnQueryTextListener {

    public final PreviewScreenOwner fragment;

    public SearchQueryListener5(PreviewScreenOwner fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        Bundle args = new Bundle();
        args.putString("searchQuery", s);
        // No restart happens when the owner has no loader manager.
        if (fragment.getLoaderManager() != null) {
            fragment.getLoaderManager().restartLoader(fragment.pageMode, args, fragment);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }
}
