/*
 * Click handler that, when its view is tapped, asks the given conversation list fragment to reload
 * its data.
 */
package app.chat.ui;

import android.view.View;

public class AddParticipantClickListener implements View.OnClickListener {

    public final ConversationListFragment fragment;

    public AddParticipantClickListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.loadData();
    }
}
