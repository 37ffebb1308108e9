/*
 * Lists name suggestions and narrows them as the user types. items holds the full list and
 * filteredItems holds what is displayed. getFilter matches word prefixes of displayName, and
 * publishResults swaps filteredItems, then either refreshes the view or calls onEmpty when nothing
 * matches. Tapping a row forwards its Conversation to listener. setItems resets both lists without
 * notifying the view.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jallenor.android.enterprisechat.R;
import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactSuggestionAdapter extends RecyclerView.Adapter implements Filterable {
    public List<Conversation> items;
    /**
     * Starts as the same list object as items and is what getItemCount and binding read.
     */
    public List<Conversation> filteredItems;
    public Context context;
    /**
     * Must be set before a query can produce no matches or a row is tapped, because both paths
     * call it without a null check.
     */
    public SuggestionListener listener;

    public ContactSuggestionAdapter(Context context, List<Conversation> items) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
    }

    /**
     * Used when binding images, so a replacement affects only rows bound afterwards.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // The constraint must not be null, because toString is called on it directly.
                String charString = constraint.toString();
                List<Conversation> result;
                // An empty query returns the full items list itself.
                if (charString.isEmpty()) {
                    result = items;
                } else {

                    List<Conversation> filteredList = new ArrayList<>();
                    for (Conversation row : items) {

                        // a row matches when any word of its display name starts with the query
                        String[] words = row.displayName.split(" ");
                        for (String word : words) {

                            // For example, the query "jo" matches "Mary Johnson" through "Johnson"
                            // but does not match "Mojo", and case is ignored. Names are split on
                            // single spaces only.
                            if (word.toLowerCase().startsWith(charString.toLowerCase())) {
                                filteredList.add(row);
                                break;
                            }
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }


            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults != null && filterResults.values != null) {
                    // The cast requires an ArrayList, so items must be one for an empty query to
                    // publish.
                    filteredItems = (ArrayList<Conversation>) filterResults.values;
                    // When there are no matches, filteredItems becomes empty without a notify, and
                    // listener.onEmpty is told instead.
                    if (!filteredItems.isEmpty()) {
                        notifyDataSetChanged();
                    } else {
                        listener.onEmpty();
                    }

                }
            }

        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SuggestionHolder hldr = (SuggestionHolder) holder;
        Conversation conv = filteredItems.get(position);

        if (conv != null) {
            // Keyed by R.id.rl_root, the same key onClick reads back.
            hldr.root.setTag(R.id.rl_root, conv);

            String profile = conv.profileId;
            // Only an exactly empty profileId shows the placeholder directly. Any other value
            // becomes a 100X100 picture URL loaded through Glide.
            if (!"".equalsIgnoreCase(profile)) {
                String imageUrl = JournalUtils.buildProfilePictureUrl(profile, "100X100");
                int placeHolder = R.drawable.ic_new_person;
                ChatUtils.loadImageWithGlide(context, hldr.image, imageUrl,
                        placeHolder, placeHolder);

            } else {
                hldr.image.setImageResource(R.drawable.ic_new_person);
            }

            hldr.name.setText(conv.displayName);


        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = AppUtils.inflateView(viewGroup, R.layout.item_name_suggestion, null, false);
        return new SuggestionHolder(view);
    }

    /**
     * Does not notify the view, so the caller must refresh or run the filter again.
     */
    public void setItems(List<Conversation> items) {

        this.items = items;
        this.filteredItems = items;
    }


    public class SuggestionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout root;
        public CircleImageView image;
        public TextView name;


        public SuggestionHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.rl_root);
            image = itemView.findViewById(R.id.cimgv_profile_image);
            name = itemView.findViewById(R.id.tv_profile_name);
            root.setOnClickListener(SuggestionHolder.this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_root:
                    if (v.getTag(R.id.rl_root) != null) {
                        Conversation conversation = (Conversation) v.getTag(R.id.rl_root);
                        listener.onItemClick(conversation);
                    }


                    break;
            }
        }
    }

    public interface SuggestionListener {
        void onItemClick(Conversation conversation);

        void onEmpty();
    }
}
