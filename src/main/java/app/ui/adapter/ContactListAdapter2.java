/*
 * Lists ConversationSummary items in a RecyclerView, showing each title and highlighting rows that
 * match an entry in selectedContacts with a different avatar and a grey background. The selection
 * list is filled by callers; the adapter only reads it while binding and in getSelectedNames, so a
 * row shows a new selection state only when it is bound again. Taps on a row's container go to the
 * ContactForwardFragment held in clickListener. Each container carries the bound contact and its
 * position as view tags for that fragment to read.
 */
package app.ui.adapter;

import app.chat.message.ConversationSummary;
import app.chat.ui.ContactForwardFragment;
import app.helpers.AppUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class to show phone contacts
 */
public class ContactListAdapter2 extends RecyclerView.Adapter {

    public Context context;
    public List<ConversationSummary> contacts = new ArrayList<>();
    /**
     * Read during binding to decide highlighting; nothing in this class adds to or removes from
     * it.
     */
    public List<ConversationSummary> selectedContacts = new ArrayList<>();
    /**
     * onClick casts this to ContactForwardFragment, so it must hold that fragment before any row
     * is tapped.
     */
    public ContactListAdapter2.ContactClickListener clickListener;

    public ContactListAdapter2(Context context, List<ConversationSummary> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    /**
     * Builds the titles in selection order; duplicates are kept, and an empty selection gives an
     * empty list.
     */
    public List<String> getSelectedNames() {
        List<String> names = new ArrayList<>();
        for (ConversationSummary contact:selectedContacts){
            names.add(contact.title);
        }
        return names;
    }


    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Holder class
     */
    public class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView avatar;
        public RelativeLayout container;
        public TextView name;

        public ContactHolder(View contactView) {
            super(contactView);
            name = (TextView) contactView.findViewById(R.id.tv_contact_name);
            avatar = (CircleImageView) contactView.findViewById(R.id.cimgv_contact_image);
            container = (RelativeLayout) contactView.findViewById(R.id.relative_id);
            // Only the container listens, which is why onClick checks the clicked view's id
            // against the container's id.
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == container.getId()) {
                // The fragment receives the tapped container, whose tags from onBindViewHolder
                // hold the contact and its adapter position.
                ContactForwardFragment parentFragment = (ContactForwardFragment) clickListener;
                parentFragment.showContactPicker(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactHolder contactHolder = (ContactHolder)holder;
        ConversationSummary contact = contacts.get(position);
        contactHolder.name.setText(contact.getTitle());

        // a contact matches by id text when it has one, otherwise by numeric id
        boolean isContactSelected = false;
        // A null or empty selection skips the loop and leaves the row unhighlighted. Id matching
        // ignores case, so "AB1" matches "ab1". When conversationId is null, getTimestamp values
        // are compared instead, so two contacts without ids match whenever their timestamps are
        // equal.
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            for (int i = 0; i < selectedContacts.size(); i++) {
                String contactId = contact.conversationId;
                if (contactId != null ? contactId.equalsIgnoreCase(selectedContacts.get(i).conversationId)
                        : contact.getTimestamp() == selectedContacts.get(i).getTimestamp()) {
                    isContactSelected = true;
                    break;
                }
            }
        }

        // Both branches set the avatar and the background because holders are recycled; otherwise
        // a reused row would keep the previous row's highlight.
        if (isContactSelected) {
            contactHolder.avatar.setImageResource(R.drawable.followed_white);
            contactHolder.container.setBackgroundColor(ContextCompat.getColor(this.context, R.color.lighter_grey));
        } else {
            contactHolder.avatar.setImageResource(R.drawable.ic_new_person);
            // A color value of 0 is fully transparent, which clears the highlight.
            contactHolder.container.setBackgroundColor(0);
        }

        /**
         * Setting tags to keep track of selected contacts
         */
        contactHolder.container.setTag(contact);
        // The keyed tag stores the position next to the untagged contact, so both can be read from
        // the same view.
        contactHolder.container.setTag(R.id.relative_id, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppUtils.inflateView(parent, R.layout.phone_contact_list_item, parent, false);
        return new ContactHolder(view);
    }

    public interface ContactClickListener {
        void showContactPicker(View view);
    }

}
