/*
 * Shows a list of Guru items in a RecyclerView. Each row shows the name with an "@" prefix, an
 * image loaded through ConversationHelper when images are enabled, the topic, the follower count
 * shortened by formatCount, and an optional recent article title. The thumbnail, topic and title
 * views all share this adapter's onClick. It reads the Guru back from the view's author_tag tag
 * and dispatches to the GuruFragment held weakly in listenerRef. The image preference is read
 * once, when the adapter is built.
 */
package app.ui.adapter;

import app.chat.message.Guru;
import app.chat.ui.GuruFragment;
import app.helpers.AppUtils;
import app.image.cache.ConversationHelper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class GuruTrendingAdapter<T extends Guru, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter implements View.OnClickListener {

    public LayoutInflater inflater;
    public final ConversationHelper imageFetcher;
    public ArrayList<T> items;
    /**
     * Weak, so the adapter does not keep the fragment alive. It is null until setListener is
     * called, and clicks are ignored while it is null or cleared. onClick casts it to
     * GuruFragment.
     */
    public WeakReference<GuruTrendingListener> listenerRef;
    /**
     * Read once from the "image_enabled" preference, defaulting to true; a later change affects
     * only adapters built afterwards.
     */
    public final boolean imageEnabled;

    public interface GuruTrendingListener {
        void openBlogger(Guru drillDown);

        void openHashtag(Guru drillDown);
    }

    /**
     * Maps each power-of-1000 threshold to its suffix; floorEntry picks the largest threshold not
     * above the count.
     */
    public static final NavigableMap<Long, String> COUNT_SUFFIXES = new TreeMap<>();

    static {
        COUNT_SUFFIXES.put(1_000L, "k");
        COUNT_SUFFIXES.put(1_000_000L, "M");
        COUNT_SUFFIXES.put(1_000_000_000L, "G");
        COUNT_SUFFIXES.put(1_000_000_000_000L, "T");
        COUNT_SUFFIXES.put(1_000_000_000_000_000L, "P");
        COUNT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
    }

    public GuruTrendingAdapter(Context context, ConversationHelper imageFetcher, ArrayList<T> items) {
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        // decode settings are built here but never applied
        ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        imageEnabled = RediffApplication.appHelper.getBoolean("image_enabled", true);
        this.items = items;
    }

    public void setListener(GuruTrendingListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        GuruViewHolder holder;
        holder = (GuruViewHolder) viewHolder;

        // Binds nothing when the position is past the current list size.
        if(items.size() > position){
            AppUtils.appendToView(AppUtils.newBuilderWith("@"), (items.get(position).guruName), holder.name);

            // Clearing first stops a recycled row from showing the previous guru's image while the
            // new one loads.
            holder.image.setImageDrawable(null);
            if (imageEnabled)
                imageFetcher.loadImage(items.get(position).imageUrl, holder.image);
            else
                holder.image.setVisibility(View.GONE);

            holder.topicName.setText(items.get(position).topicName);
            holder.followers.setText(formatCount(items.get(position).getFollowerCount()) + " Followers");
            if(items != null) {
                // These tags are what onClick reads back to find which Guru was tapped.
                GuruViewHolder.getThumbLayout(holder).setTag(R.string.author_tag, items.get(position));
                holder.topicName.setTag(R.string.author_tag, items.get(position));
            }
            GuruViewHolder.getThumbLayout(holder).setOnClickListener(this);
            holder.topicName.setOnClickListener(this);
            // A null or empty title hides all three recent-post views. Otherwise they are made
            // visible and the title becomes clickable. Both branches set visibility because rows
            // are recycled.
            if(items.get(position).articleTitle == null || items.get(position).articleTitle.equals("")) {
                holder.readsTitle.setVisibility(View.GONE);
                holder.recentPostText.setVisibility(View.GONE);
                holder.recentPost.setVisibility(View.GONE);
            } else{
                holder.readsTitle.setVisibility(View.VISIBLE);
                holder.recentPostText.setVisibility(View.VISIBLE);
                holder.recentPost.setVisibility(View.VISIBLE);
                holder.readsTitle.setText(Html.fromHtml(items.get(position).articleTitle));
                holder.readsTitle.setTag(R.string.author_tag, items.get(position));
                holder.readsTitle.setOnClickListener(this);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The thumbnail goes to the fragment's authorClickListener, the topic opens the hashtag,
        // and the article title opens the blogger.
        if(listenerRef!=null && listenerRef.get()!=null)
            switch(view.getId()) {
                case R.id.guru_treanding_top_thumb_layout:
                    // If the fragment has no authorClickListener, a thumbnail click does nothing.
                    GuruTrendingAdapter2.AuthorClickListener guruClickListener = ((GuruFragment)listenerRef.get()).authorClickListener;
                    if (guruClickListener != null)
                        guruClickListener.onAuthorSelected((Guru) view.getTag(R.string.author_tag));
                    break;
                case R.id.guru_topic_name:
                    ((GuruFragment)listenerRef.get()).openHashtag((Guru) view.getTag(R.string.author_tag));
                    break;
                case R.id.guru_reads_title:
                    ((GuruFragment)listenerRef.get()).openBlogger((Guru) view.getTag(R.string.author_tag));
                    break;
            }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.guru_trending_item, parent, false);
        return new GuruViewHolder(view);
    }

    /**
     * Shortens a count to at most one decimal digit with a suffix. 999 gives "999". 1500 gives
     * truncated=15 and "1.5k". 1000 gives 10, and since 1.0 equals 1, the result is "1k". 12345
     * gives 123 and "12k". -1500 gives "-1.5k".
     */
    public static String formatCount(long count)
    {
        // Negating Long.MIN_VALUE overflows back to itself, so it is shifted by one to let the
        // negative branch terminate.
        if (count == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (count < 0) return AppUtils.newBuilderWith("-").append(formatCount(-count)).toString();
        if (count < 1000) return Long.toString(count); //deal with easy case

        Map.Entry<Long, String> e = COUNT_SUFFIXES.floorEntry(count);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the threshold keeps one extra digit: 1500/100 is 15.
        long truncated = count / (divideBy / 10); //the number part of the output times 10
        // A decimal appears only below ten units, and only when the extra digit is nonzero.
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }


    public static class GuruViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup thumbLayout;
        public ImageView image;
        public TextView name;
        public TextView followers;
        public TextView topicName;
        public TextView readsTitle, recentPost;
        public View recentPostText;

        public static ViewGroup getThumbLayout(GuruViewHolder holder) {
            return holder.thumbLayout;
        }

        public GuruViewHolder(final View view) {
            super(view);

            // These ids also drive the onClick switch, so they must match the guru_trending_item
            // layout.
            thumbLayout = (ViewGroup) view.findViewById(R.id.guru_treanding_top_thumb_layout);
            image = (ImageView) view.findViewById(R.id.guru_topic_image);
            name = (TextView) view.findViewById(R.id.guru_name);
            topicName = (TextView) view.findViewById(R.id.guru_topic_name);
            followers = (TextView) view.findViewById(R.id.guru_followers);
            readsTitle =  view.findViewById(R.id.guru_reads_title);
            recentPostText =  view.findViewById(R.id.guru_reads_recent_post_text);
            recentPost = (TextView) view.findViewById(R.id.guru_reads_recent_post);
        }
    }
}
