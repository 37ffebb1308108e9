/*
 * Shows contacts in a RecyclerView and uses each Conversation's flags as the view type: 1 makes a
 * tappable contact row, and any other value makes a heading. Tapping a row toggles its pinned
 * state, swaps its icon and background, adds it to or removes it from selected, and then reports
 * to listener. Binding re-pins any row whose label is already in selected, so the selection
 * survives view recycling. onCheckedChanged also edits selected from a checkbox's tag when the
 * adapter is registered as that checkbox's listener.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.chat.ui.AddUserDialogFragment;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CompoundButton.OnCheckedChangeListener {



    public Context context;
    /**
     * Replaced by the constructor's list, so the adapter reads the caller's list directly and
     * outside changes appear after a notify.
     */
    public ArrayList<Conversation> items = new ArrayList<>();
    /**
     * Contacts chosen so far. Binding and unpinning match entries by label, ignoring case, while
     * onCheckedChanged matches by equals().
     */
    public ArrayList<Conversation> selected = new ArrayList<>();
    /**
     * Must be set before any row is tapped, because onClick calls it without a null check.
     */
    public ContactSelectionListener listener;

    public ContactListAdapter(Context context, ArrayList<Conversation> items) {
        this.context = context;
        this.items = items;
        new HashMap<>();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * The flags value doubles as the view type, so the check for 1 in onCreateViewHolder must
     * agree with the one in onBindViewHolder. An empty or null list returns 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (items != null && items.size() > 0) {
            return items.get(position).flags;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // rows with any flags other than 1 are headings and need no binding
        if (items.get(position).flags != 1) {
            return;
        } else {
            final ContactHolder hldr = (ContactHolder) holder;
            Conversation rec = items.get(position);
            // The tag lets onClick recover this row's Conversation from the clicked view.
            hldr.root.setTag(R.string.view_tag_listitem, rec);
            hldr.name.setText(rec.name);

            hldr.email.setText(rec.label);
            if (!selected.isEmpty()) {
                for (int sp = 0; sp < selected.size(); sp++) {
                    if (selected.get(sp).label.equalsIgnoreCase(rec.label)) {
                        rec.pinned = true;
                        break;
                    }
                }
            }

            // Pinned rows get the following icon on grey. Other rows load a 100X100 profile
            // picture through Glide with the person placeholder, or show the placeholder alone
            // when profileId is null or blank.
            if (rec.pinned) {
                hldr.icon.setImageResource(R.drawable.ic_action_following);
                hldr.root.setBackgroundColor(ContextCompat.getColor(context, R.color.lighter_grey));
            } else {
                String profileUrl = rec.profileId;
                if (profileUrl != null && !"".equalsIgnoreCase(profileUrl.trim())) {
                    String recoPic = JournalUtils.buildProfilePictureUrl(profileUrl, "100X100");
                    int placeHolder = R.drawable.ic_new_person;
                    ChatUtils.loadImageWithGlide(context.getApplicationContext(), hldr.icon,
                            recoPic, placeHolder, placeHolder);
                } else {
                    hldr.icon.setImageResource(R.drawable.ic_new_person);
                }
                hldr.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a button with id checkUser is handled. Checking it adds the tagged Conversation if
        // a tag is present, and unchecking removes the first equal entry.
        switch (buttonView.getId()) {
            case R.id.checkUser:
                Log.d("tag_extraa", "oncheckchanged: " + isChecked);
                if (isChecked) {
                    if (buttonView.getTag(R.string.view_tag_listitem) != null)
                        selected.add((Conversation) buttonView.getTag(R.string.view_tag_listitem));
                } else {

                    if (selected.contains((Conversation) buttonView.getTag(R.string.view_tag_listitem)))
                        selected.remove(selected.indexOf((Conversation) buttonView.getTag(R.string.view_tag_listitem)));

                }

                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 inflates the contact layout, and every other value inflates the heading
        // layout.
        if (viewType == 1) {
            View view = AppUtils.
                    inflateView(parent, R.layout.conv_contact_list, parent, false);
            return new ContactHolder(view);
        } else {
            View view = AppUtils.
                    inflateView(parent, R.layout.group_invited_userlist_heading, parent, false);
            return new HeadingHolder(view);

        }


    }

    public class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout root;
        public CircleImageView icon;
        public TextView name;
        public TextView email;

        public ContactHolder(View itemView) {
            super(itemView);
            // The inflated layout must contain these ids, or the casts and the click registration
            // fail.
            root = (RelativeLayout) itemView.findViewById(R.id.rl_contact);
            icon = (CircleImageView) itemView.findViewById(R.id.cimgview_contact_icon);
            name = (TextView) itemView.findViewById(R.id.tv_contact_name);
            email = (TextView) itemView.findViewById(R.id.tv_contact_email);
            root.setOnClickListener(ContactHolder.this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_contact:
                    CircleImageView imgview = (CircleImageView) v.findViewById(R.id.cimgview_contact_icon);
                    Conversation conv = (Conversation) v.getTag(R.string.view_tag_listitem);
                    // Unpinning restores the white background and reloads the picture only when
                    // profileId is non-blank. It then removes the first selected entry whose label
                    // matches, ignoring case.
                    if (conv.pinned) {
                        conv.pinned = false;
                        String profileUrl = conv.profileId;
                        if (profileUrl != null && !"".equalsIgnoreCase(profileUrl.trim())) {
                            String recoPic = JournalUtils.buildProfilePictureUrl(profileUrl, "100X100");
                            int placeHolder = R.drawable.ic_new_person;
                            ChatUtils.loadImageWithGlide(context.getApplicationContext(), imgview,
                                    recoPic, placeHolder, placeHolder);
                        }
                        v.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                        int found = -1;
                        for (int s = 0; s < selected.size(); s++) {
                            if (selected.get(s).label.equalsIgnoreCase(conv.label)) {
                                found = s;
                                break;
                            }
                        }
                        if (found != -1) {
                            if (found < selected.size())
                                selected.remove(found);
                        }

                    } else {
                        // Pinning greys the row, shows the followed_white icon, and appends the
                        // tagged Conversation to selected.
                        if (v.getTag(R.string.view_tag_listitem) != null) {
                            conv.pinned = true;
                            imgview.setImageResource(R.drawable.followed_white);
                            v.setBackgroundColor(ContextCompat.getColor(context, R.color.lighter_grey));
                            selected.add((Conversation) v.getTag(R.string.view_tag_listitem));
                        }

                    }
                    // Called after either branch with the same Conversation, which now carries its
                    // new pinned value.
                    listener.onAddedToPref(conv);


            }
        }
    }

    public class HeadingHolder extends RecyclerView.ViewHolder {
        public HeadingHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Told of every tap that pins or unpins a contact row.
     */
    public interface ContactSelectionListener {
        void onAddedToPref(Conversation conversation);
    }
}
