/*
 * Check-state listener installed on each bound row. It adds the row's tagged contact to the
 * adapter's selectedItems on check and removes it on uncheck, then stores the new state in that
 * contact's pinned flag, which onBindViewHolder reads back when the row is rebound.
 */
package app.sip.service;

import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import app.chat.message.Conversation;

import com.jallenor.android.enterprisechat.R;

/**
 * Listener for contact check state changes.
 */
public class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ContactListAdapter adapter;
    public final Conversation contact;

    public ContactCheckListener(ContactListAdapter adapter, Conversation conv) {
        this.adapter = adapter;
        contact = conv;
    }

    @Override
    public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (buttonView.getTag(R.string.view_tag_listitem) != null) {
                adapter.selectedItems.add((Conversation) buttonView.getTag(R.string.view_tag_listitem));
            }
        } else {

            if (adapter.selectedItems.contains((Conversation) buttonView.getTag(R.string.view_tag_listitem))) {
                adapter.selectedItems.remove((Conversation) buttonView.getTag(R.string.view_tag_listitem));
            }

        }
        // The tag and this field refer to the same Conversation, because onBindViewHolder sets
        // both from one item.
        contact.pinned = isChecked;
    }

}
