/*
 * Binds Guru entries into guru_trending_item cards in a RecyclerView. Each card shows the name
 * prefixed with "@", the topic image, the topic name and a follower count shortened by
 * formatCount. The rows come from the items list inherited from ListBaseAdapter. Topic images are
 * loaded from the loader's disk cache when a cached file exists; otherwise they are fetched with a
 * ThumbnailLoadListener2 that fades them in. Taps on a card's thumbnail layout reach the
 * AuthorClickListener in clickListenerRef, which receives the Guru stored on that view.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.Guru;
import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class GuruTrendingAdapter2 extends ListBaseAdapter
          implements View.OnClickListener{

    public static final String TAG = GuruTrendingAdapter2.class.getSimpleName();
    /**
     * Set only when the constructor receives a non-empty list; it stays null otherwise, and in
     * that case no click tag is stored.
     */
    public List<Guru> items5;
    /**
     * Holds the listener weakly; onClick checks both the reference and its referent, so leaving
     * this null simply ignores taps.
     */
    public WeakReference<AuthorClickListener> clickListenerRef;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    /**
     * Read once at construction from the app helper's "image_enabled" setting, which defaults to
     * true. Later changes to the setting do not affect an existing adapter.
     */
    public boolean imageEnabled;
    
    public interface AuthorClickListener {
        public void onAuthorSelected(Guru author);
    }

    
    public GuruTrendingAdapter2(Context context, List<Guru> authors, ImageLoader imageLoader) {

      super(authors);

      if(authors!=null&&authors.size()>0){this.items5=authors;}
      inflater = LayoutInflater.from(context);
      this.imageLoader = imageLoader;
      ImageScaleType st = ImageScaleType.IN_SAMPLE_POWER_OF_2;
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inPurgeable = true;
      bitmapOptions.inInputShareable = true;

      imageEnabled = RediffApplication.appHelper.getBoolean("image_enabled", true);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.guru_trending_item, parent, false);
        return new TrendingViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rcHolder, int position) {
        TrendingViewHolder holder = (TrendingViewHolder) rcHolder;
        Log.e(TAG, "bind view for data "+position);
        AppUtils.appendToView(AppUtils.newBuilderWith("@"), ((Guru) items.get(position)).guruName, holder.name);
        if(imageEnabled){
            String topicImage = ((Guru) items.get(position)).topicsImageUrl;
            ImageLoader loader = imageLoader;

          File cachedFile = JournalUtils.getCachedFile(topicImage, ImageLoader.getInstance().getDiskCache());

          if(cachedFile == null)
          {
            // The URL is stored as the view's tag only on the network path.
            holder.topicImage.setTag(topicImage);
            loader.displayImage(topicImage, holder.topicImage, new ThumbnailLoadListener2(GuruTrendingAdapter2.this));
          }
          else
          {
            loader.displayImage(ImageDownloader.Scheme.FILE.wrap(cachedFile.getAbsolutePath()), holder.topicImage);
          }
        }else{
            // When images are disabled the image is hidden and takes no space.
            holder.topicImage.setVisibility(View.GONE);
        }
        holder.topicName.setText(((Guru) items.get(position)).topicName);

        // Example: a follower count of 1234 is shown as "1.2k READS".
        holder.followers.setText(new StringBuilder()
                .append(formatCount(((Guru) items.get(position)).getFollowerCount())).
                append(" READS").toString());

        if (items5 !=null) {
            TrendingViewHolder.getTopThumbLayout(holder).setTag(R.string.author_tag, items5.get(position));
        }
        // The listener is attached even when no Guru tag was stored; onClick then passes whatever
        // the tag holds, which may be null.
        TrendingViewHolder.getTopThumbLayout(holder).setOnClickListener(this);
    }

    /**
     * Starts the view fully transparent, makes it visible and animates it to opaque. Passing null
     * removes any listener left from an earlier animation on the same view.
     */
    public final void fadeIn(ImageView view, long duration) {

        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration)
                .setListener(null);
    }
    
    @Override
    public void onClick(View v) {
        if (clickListenerRef != null && clickListenerRef.get() != null) {
            Guru author = (Guru) v.getTag(R.string.author_tag);
            clickListenerRef.get().onAuthorSelected(author);
        }
    }
    
    /**
     * Caches the card's child views; topThumbLayout is the view that receives clicks and carries
     * the Guru tag.
     */
    public class TrendingViewHolder extends RecyclerView.ViewHolder {
        public ImageView topicImage;
        public TextView name, topicName, followers;
        public ViewGroup topThumbLayout;

        public TrendingViewHolder(View view){
            super(view);

            topThumbLayout = (ViewGroup) view.findViewById(R.id.guru_treanding_top_thumb_layout);
            topicImage = (ImageView) view.findViewById(R.id.guru_topic_image);
            name = (TextView) view.findViewById(R.id.guru_name);
            topicName = (TextView) view.findViewById(R.id.guru_topic_name);
            followers = (TextView) view.findViewById(R.id.guru_followers);
        }

        public static ViewGroup getTopThumbLayout(TrendingViewHolder holder) {
            return holder.topThumbLayout;
        }
    }

  /**
   * Maps each power of 1000 to its suffix. The sorted map lets floorEntry find the largest unit
   * not above a value.
   */
  public static final NavigableMap<Long, String> UNIT_SUFFIXES = new TreeMap<Long, String>();


  static {
    UNIT_SUFFIXES.put(1_000L, "k");
    UNIT_SUFFIXES.put(1_000_000L, "M");
    UNIT_SUFFIXES.put(1_000_000_000L, "G");
    UNIT_SUFFIXES.put(1_000_000_000_000L, "T");
    UNIT_SUFFIXES.put(1_000_000_000_000_000L, "P");
    UNIT_SUFFIXES.put(1_000_000_000_000_000_000L, "E");
  }

  /**
   * Shortens a count to at most one decimal plus a suffix. For example, 999 gives "999", 1234
   * gives "1.2k", 2000 gives "2k", 15000 gives "15k" and -1500 gives "-1.5k".
   */
  public static String formatCount(long value) {
    //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
    if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
    // Negative values are formatted from their magnitude, with a "-" placed in front.
    if (value < 0) return AppUtils.newBuilderWith("-").append(formatCount(-value)).toString();
    if (value < 1000) return Long.toString(value); //deal with easy case

    Map.Entry<Long, String> e = UNIT_SUFFIXES.floorEntry(value);
    Long divideBy = e.getKey();
    String suffix = e.getValue();

    // Dividing by a tenth of the unit keeps one extra digit. For example, 1234 / 100 = 12, which
    // means 1.2 thousands; 15000 / 100 = 150.
    long truncated = value / (divideBy / 10); //the number part of the output times 10
    // A decimal is shown only below 10 units and when the tenths digit is non-zero: 12 gives
    // "1.2k", 20 gives "2k", and 150 gives "15k".
    boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
    return hasDecimal ? new StringBuilder().append(truncated / 10d).toString() + suffix : new StringBuilder().append(    truncated / 10).toString()+ suffix;
  }

  /**
   * Parses the text as a long. Anything Long.parseLong rejects, including null, blank, or decimal
   * text, is shown as "0".
   */
  public static String formatCount(String count) {

    try {
      return formatCount(Long.parseLong(count));
    } catch (NumberFormatException e) {
      return "0";
    }
  }
}
