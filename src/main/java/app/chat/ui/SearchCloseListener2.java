/*
 * Logs when the search view closes. Returning false leaves the close itself to SearchView's own
 * handling. The fragment passed in is not kept.
 */
package app.chat.ui;

import android.util.Log;

import androidx.appcompat.widget.SearchView;

public class SearchCloseListener2 implements SearchView.OnCloseListener {

    public SearchCloseListener2(ChatListFragment2 fragment) {

    }
    @Override
    public boolean onClose() {

        Log.d("tag_extra", "inside onclose listener");

        return false;
    }
}
