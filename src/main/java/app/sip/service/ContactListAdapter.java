/*
 * RecyclerView adapter that shows each Conversation as a checkbox with its name, plus a phone
 * label, and tracks the checked ones in selectedItems. items is the caller's list held by
 * reference, so callers refill it and call notifyDataSetChanged. Each bind installs a fresh
 * ContactCheckListener that maintains selectedItems and the contact's pinned flag. The holder's
 * click listener then reports the clicked contact to selectionListener.
 */
package app.sip.service;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.Conversation;

import com.jallenor.android.enterprisechat.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener{
    public ArrayList<Conversation> items;
    public ArrayList<Conversation> selectedItems;
    public ContactSelectionListener selectionListener;

    public ContactListAdapter(ArrayList<Conversation> contacts, int slots){
        selectedItems = new ArrayList<>();
        new HashMap<>();
        items = contacts;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if(items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder holder1 = (ContactViewHolder)holder;
        Conversation contact = items.get(position);
        holder1.checkBox.setTag(R.string.view_tag_listitem, contact);
        holder1.checkBox.setText(contact.name);
        // The old listener is removed before setChecked, so restoring a recycled row's state from
        // pinned does not add it to or remove it from selectedItems.
        holder1.checkBox.setOnCheckedChangeListener(null);
        holder1.checkBox.setChecked(contact.pinned);
        holder1.phoneText.setText(contact.label);
        // A new listener is bound to this row's contact, since holders are reused for different
        // positions.
        holder1.checkBox.setOnCheckedChangeListener(new ContactCheckListener(this,contact));
    }

    @Override
    public void onCheckedChanged(@NonNull CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.checkUser) {
            Log.d("tag_extraa", "oncheckchanged: " + isChecked);
            if (isChecked) {
                if (buttonView.getTag(R.string.view_tag_listitem) != null) {
                    selectedItems.add((Conversation) buttonView.getTag(R.string.view_tag_listitem));
                }
            } else {
                if (selectedItems.contains((Conversation) buttonView.getTag(R.string.view_tag_listitem))) {
                    selectedItems.remove((Conversation) buttonView.getTag(R.string.view_tag_listitem));
                }
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sip_call_contact_list, parent, false);
        return new ContactViewHolder(view);
    }

    public interface ContactSelectionListener{
        void onContactClicked(Conversation contact);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView phoneText;
        public CheckBox checkBox;

        public ContactViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkUser);
            phoneText = (TextView) itemView.findViewById(R.id.sip_call_phone_number);
            // Runs in addition to the check listener; CompoundButton toggles its state, firing the
            // check listener, before click listeners run.
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.checkUser){
                Conversation contact = (Conversation)v.getTag(R.string.view_tag_listitem);
                // selectionListener must be set before the first click or this throws;
                // AddUsersDialog sets it in onCreateView.
                selectionListener.onContactClicked(contact);
            }
        }
    }
}
