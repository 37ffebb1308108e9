/*
 * Shows forward targets grouped under section headers. A Conversation with dirty set is a header
 * that shows its label, and any other Conversation is a selectable row. Taps go to callback, and
 * the adapter itself never edits selected. Binding recomputes each row's pinned state from
 * selected, matching by cid or, for rows without a cid, by profileId, ignoring case in both.
 * getNames returns the names of the selected entries in selection order.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.chat.ui.ChatForwardFragment;
import app.journalism.util.JournalUtils;

import java.util.ArrayList;
import java.util.List;

public class ForwardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<Conversation> items = new ArrayList<>();
    /**
     * Edited outside the adapter. Binding reads it to decide pinned, so changes show only after a
     * notify.
     */
    public List<Conversation> selected;
    public Context context;
    /**
     * Must be a ChatForwardFragment, because onClick casts it to that type.
     */
    public ForwardCallback callback;

    public ForwardListAdapter(Context context, ArrayList<Conversation> items) {
        this.context = context;
        this.items = items;
        selected = new ArrayList<>();
    }

    /**
     * Builds a new list on each call, following the order of selected.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Conversation conv : selected) {
            names.add(conv.name);
        }
        return names;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        Conversation item = items.get(position);
        // The dirty flag marks header rows, and its 1 or 0 result must agree with
        // onCreateViewHolder.
        if (item.dirty) return 1;
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Conversation item = items.get(position);
        if (item.dirty) {
            SectionHolder hldr = (SectionHolder) holder;
            hldr.sectionName.setText(item.label);
        } else {
            // For example, an item with cid "abc" matches a selected entry with cid "ABC". An item
            // with a null cid compares profileId instead, so its profileId must be non-null.
            boolean tempvalue = false;
            if (selected != null && !selected.isEmpty()) {
                for (int s  = 0; s < selected.size(); s++) {
                    if (item.cid !=null
                    && item.cid.equalsIgnoreCase(selected.get(s).cid)) {
                        tempvalue = true;
                        break;
                    }
                   else if (item.cid == null
                    && item.profileId.equalsIgnoreCase(selected.get(s).profileId)){
                        tempvalue = true;
                        break;
                    }
                }
            } else
                tempvalue = false;
            // Overwritten on every bind: true on any match, and false otherwise, including when
            // selected is null or empty.
            item.pinned = tempvalue;
            String cid = item.cid;
            final ForwardItemHolder hldr = (ForwardItemHolder) holder;
            hldr.title.setText(item.name);
            int contactType = item.type;
            // The picture comes from refId, while matching uses cid or profileId.
            String profileUrl = item.refId;
            if (item.pinned) {
                hldr.image.setImageResource(R.drawable.followed_white);
                hldr.root.setBackgroundColor(ContextCompat.getColor(context, R.color.lighter_grey));
            } else {
                if (profileUrl != null && !"".equalsIgnoreCase(profileUrl.trim())) {
                    String recoPic = JournalUtils.buildProfilePictureUrl(profileUrl, "100X100");
                    int placeHolder = R.drawable.ic_new_person;
                    ChatUtils.loadImageWithGlide(context.getApplicationContext(), hldr.image,
                            recoPic, placeHolder, placeHolder);
                } else {
                    // Cancels any Glide load still pending on this recycled view so it cannot
                    // overwrite the fallback icon set next.
                    com.bumptech.glide.Glide.with(context.getApplicationContext()).clear(hldr.image);
                    hldr.image.setImageDrawable(null);
                    if (cid != null) {
                        // A cid containing "_1_1" gets the person icon, and any other non-null cid
                        // gets the group icon.
                        if (cid.contains("_1_1"))
                            hldr.image.setImageResource(R.drawable.ic_new_person);
                        else
                            hldr.image.setImageResource(R.drawable.ic_new_group);
                    } else {
                        hldr.image.setImageResource(R.drawable.ic_new_person);
                    }
                }
                hldr.root.setBackgroundColor(Color.TRANSPARENT);
            }
            // The row's view carries its item as a tag, so the callback can read the Conversation
            // from the view it receives.
            hldr.root.setTag(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.chat_forward_section_header, parent, false);
            return new SectionHolder(v);
        }

        View v = LayoutInflater.from(context).inflate(R.layout.chat_forward_list_item, parent, false);

        return new ForwardItemHolder(v);
    }

    public class SectionHolder extends RecyclerView.ViewHolder {
        public TextView sectionName;

        public SectionHolder(View v) {
            super(v);
            sectionName = (TextView) v.findViewById(R.id.section_name);
        }
    }

    public class ForwardItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public CircleImageView image;
        public RelativeLayout root;


        public ForwardItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.conv_title);
            image = itemView.findViewById(R.id.conv_group_image);
            root = itemView.findViewById(R.id.relative_id);
            root.setOnClickListener(ForwardItemHolder.this);
        }

        @Override
        public void onClick(View v) {
            // Only taps on relative_id are forwarded, and the cast throws if callback is not a
            // ChatForwardFragment.
            switch (v.getId()) {
                case R.id.relative_id:
                    ((ChatForwardFragment) callback).onItemClicked(v);
                    break;
            }
        }

    }

    /**
     * Told of a tap on a conversation row; the row's view carries its Conversation as tag.
     */
    public interface ForwardCallback {
        void onItemClicked(View view);
    }


}
