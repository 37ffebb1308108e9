/*
 * Passes each search-text change to ChatForwardFragment.loadItems and reports it as handled.
 * Returning false on submit leaves query submission to the SearchView's default handling.
 */
package app.chat.ui;

import androidx.appcompat.widget.SearchView;

public class SearchQueryListener3 implements SearchView.OnQueryTextListener {

	public final ChatForwardFragment chatForwardFragment;

	public SearchQueryListener3(ChatForwardFragment chatForwardFragment) {
		this.chatForwardFragment = chatForwardFragment;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		chatForwardFragment.loadItems(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

}
