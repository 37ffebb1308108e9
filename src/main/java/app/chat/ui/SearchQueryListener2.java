/*
 * Turns each change of the search text into a loader restart on the given ChatListFragment2,
 * passing the text under searchQuery. Submitting returns true without doing anything else.
 */
package app.chat.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.SearchView;

public class SearchQueryListener2 implements SearchView.OnQueryTextListener {

    public final ChatListFragment2 fragment;


    public SearchQueryListener2(ChatListFragment2 fragment) {
        this.fragment = fragment;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("tag_extra", "query text listener: " + newText);

        Bundle args = new Bundle();
        args.putString("searchQuery",newText);

        // The loader id is the fragment's pageMode and the fragment itself serves as the loader
        // callbacks, so its loader is rebuilt with the new query on every keystroke.
        if(fragment.getLoaderManager() != null)

            fragment.getLoaderManager().restartLoader(fragment.pageMode, args, fragment);


        return true;
    }
}
