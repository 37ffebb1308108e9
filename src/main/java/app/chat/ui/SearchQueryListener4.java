/*
 * Passes every change in the search text to the contact forward fragment's static setter, so the
 * query is updated on each keystroke. Submit returns false, leaving that to the search view's
 * default action.
 */
package app.chat.ui;

import androidx.appcompat.widget.SearchView;

public class SearchQueryListener4 implements SearchView.OnQueryTextListener {

    public final ContactForwardFragment contactForwardFragment;

    public SearchQueryListener4(ContactForwardFragment contactForwardFragment) {
        this.contactForwardFragment = contactForwardFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ContactForwardFragment.setSearchQuery(contactForwardFragment, newText);
        return true;
    }
}
