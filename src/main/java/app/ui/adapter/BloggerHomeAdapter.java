/*
 * Shows BloggerHome items in a RecyclerView, picking a card layout for each row from layoutType,
 * screenType and the row's position, and filling titles, thumbnails, tags, relative times,
 * stock-index rows and conversation previews. getItemViewType returns the position itself, so
 * onCreateViewHolder gets the position as viewType and applies the same position tests (0,
 * multiples of 5, the guru range) that onBindViewHolder uses to choose what to fill. Clicks go to
 * the view holders or to this adapter, which read position and item back from view tags set during
 * binding and pass them to an OnTrendingActionListener. A long press records selectedPosition and
 * selectedBlog and starts an ActionModeCallback, whose menu shares the item's URL, either as is or
 * after a background service call tries to shorten it. Binding also writes shared fields such as
 * drawable and currentImageUrl on each call.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.message2.ServiceHelper;
import app.chat.message.Banner;
import app.chat.message.StockQuote;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.sync.SyncAdapter;
import app.chat.ui.BloggerHomeFragment2;
import app.journalism.util.JournalUtils;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ShortURL;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;
import de.hdodenhof.circleimageview.CircleImageView;
import com.jallenor.androidlib.ui.utils.imageutils.CropImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.res.view.ViewHolder;
import com.github.mrengineer13.snackbar.SnackBar;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BloggerHomeAdapter extends ListBaseAdapter implements View.OnClickListener {

    /**
     * Set by init from the context; used by binding to load icons and backgrounds.
     */
    public Resources resources;
    /**
     * A layout resource id; when it equals R.layout.trending_item, both view creation and binding
     * take the trending path and ignore screenType.
     */
    public int layoutType;
    /**
     * Cast to AppCompatActivity, Activity or BloggerActivity at several points, so it must be an
     * activity of those types.
     */
    public Context context;
    /**
     * Single slot read by each BloggerViewHolder constructor: a null value or "1000" leaves
     * long-press off for that row.
     */
    public String[] categoryId = new String[1];
    /**
     * Built with isProfile false; loads article thumbnails, guru images and conversation sender
     * images.
     */
    public ConversationHelper imageLoader;
    /**
     * Built with isProfile true; used only for the guru avatar on screenType 3000 rows.
     */
    public ConversationHelper profileImageLoader;
    /**
     * Set only by the third constructor; must be non-null when screenType is 3000, because binding
     * position 0 calls isEmpty on it.
     */
    public List<StockQuote> stocks;
    /**
     * When non-null, shown in locationView on default-layout cards; null hides that view.
     */
    public String headerText;
    /**
     * Same list handed to the superclass; binding and onLongClick index it by adapter position.
     */
    public List<BloggerHome> items2;
    /**
     * Text colour of the time label on items whose apiType is "3000" or "999"; other items use
     * greyColor.
     */
    public int toolbarColor;
    public int greyColor;
    /**
     * Read once in init from the "image_enabled" preference (default true); when false, rows hide
     * their image views and load nothing.
     */
    public boolean imageEnabled;
    /**
     * Scratch drawable that init and each bind overwrite; holds no per-row state.
     */
    public Drawable drawable;
    /**
     * Must be set before createImageLoader runs, because each loader is sized with it; every
     * constructor keeps that order.
     */
    public int thumbnailSize;
    /**
     * Compared against 1200, 3000, 2100 and 1055 to switch layouts, icons and click behaviour.
     */
    public int screenType;

    /**
     * Stays null unless the user is logged in and the topic query returns rows; binding checks for
     * null before using it.
     */
    public ArrayList<String> followedTopics = null;

    /**
     * When true, rows show a 1-based number: position 4 shows "5".
     */
    public boolean showSequence = false;
    /**
     * May be null; the adapter's onClick and BloggerViewHolder.onClick check for that,
     * GuruViewHolder.onClick does not.
     */
    public OnTrendingActionListener listener;
    /**
     * With guruRangeEnd, bounds are exclusive: only positions 10001 to 10999 get the guru layout.
     */
    public int guruRangeStart = 10000;
    public int guruRangeEnd = 11000;
    /**
     * -1 means no row is selected; a valid index raises that card's elevation to 8 during bind.
     */
    public int selectedPosition = -1;
    public boolean actionModeActive;
    /**
     * Captured in onLongClick from items2; ActionModeCallback reads its URL, title and description
     * when a menu item is chosen.
     */
    public BloggerHome selectedBlog;
    /**
     * Overwritten on each bind with the URL just requested, so it holds only the last row's image
     * URL.
     */
    public String currentImageUrl = null;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

    /**
     * Calls init first because it sets context and resources, which the rest of the constructor
     * and createImageLoader depend on.
     */
    public BloggerHomeAdapter(Context context, int layoutType, List items, String categoryId,
            ImageLoader imageLoader, int screenType) {
        super(items);
        this.screenType = screenType;
        init(context, layoutType);
        this.categoryId[0] = categoryId;
        this.items2 = items;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.imageLoader = createImageLoader(context, false);
        this.profileImageLoader = createImageLoader(context, true);
    }

    /**
     * Same setup as the shorter constructor, plus a header line shown on default-layout cards.
     */
    public BloggerHomeAdapter(Context context, int layoutType, List items, String categoryId,
            ImageLoader imageLoader, String headerText, int screenType) {
        super(items);
        this.screenType = screenType;
        init(context, layoutType);
        this.categoryId[0] = categoryId;
        this.items2 = items;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.imageLoader = createImageLoader(context, false);
        this.profileImageLoader = createImageLoader(context, true);
        this.headerText = headerText;
    }

    /**
     * The only constructor that sets stocks, which screenType 3000 needs for its position-0 market
     * row.
     */
    public BloggerHomeAdapter(Context context, int layoutType, List items, String categoryId,
            ImageLoader imageLoader, String headerText, int screenType,
            ArrayList stocks) {
        super(items);
        this.screenType = screenType;
        init(context, layoutType);
        this.categoryId[0] = categoryId;
        this.items2 = items;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        this.imageLoader = createImageLoader(context, false);
        this.profileImageLoader = createImageLoader(context, true);
        this.headerText = headerText;
        this.stocks = stocks;
    }

    /**
     * Reads colours, the image preference and the follow-tag drawable, then loads the followed
     * topic names from TopicProvider if the login preference is set.
     */
    public final void init(Context context, int layoutType) {
        this.context = context;

        resources = context.getResources();
        this.layoutType = layoutType;

        String toolbarColorString  = "#70C656";

        this.toolbarColor = Color.parseColor(toolbarColorString);
        this.toolbarColor = resources.getColor(R.color.toolbar_background);
        this.greyColor = resources.getColor(R.color.grey);
        int grayColor = resources.getColor(R.color.light_gray);
        // Later changes to this preference are not seen until a new adapter is built.
        this.imageEnabled = RediffApplication.appHelper.getBoolean("image_enabled", true);
        // From Lollipop on, uses the theme-aware getDrawable overload; older releases use the
        // one-argument form.
        drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? resources.getDrawable(R.drawable.tags_follow_background, context.getTheme()):resources.getDrawable(R.drawable.tags_follow_background);

        // load the topics the logged-in user follows
        if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
            // Asks only for the topicname column, so column index 0 below is that name.
            Cursor cursor = context.getContentResolver().query(TopicProvider.CONTENT_URI, new String[]{"topicname"}, null, null, null);
            // With zero rows the list is not created and followedTopics stays null, which binding
            // treats as "no followed topics".
            if ((cursor != null) && (cursor.getCount() > 0)) {
                followedTopics = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    followedTopics.add(cursor.getString(0));
                }
                cursor.close();
            }
        }
    }

    /**
     * Returns null when context is null; otherwise a ConversationHelper sized by thumbnailSize,
     * with the default placeholder image and a "thumbs" cache.
     */
    public final ConversationHelper createImageLoader(Context context, boolean isProfile) {
        ConversationHelper imageLoader = null;
        if (context != null) {
            ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(context, "thumbs");
            // Lets the in-memory cache take up to a quarter of the memory share the library
            // allows.
            cacheBuilder.setMemoryCacheFraction(0.25f);
            context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            imageLoader = new ConversationHelper(context, thumbnailSize);
            imageLoader.setPlaceholderImage(R.drawable.image_default);
            // The cache attaches through the activity's support FragmentManager, so the context
            // must be an AppCompatActivity or the cast throws.
            imageLoader.addImageCache(((AppCompatActivity) context).getSupportFragmentManager(),
                    cacheBuilder);
            imageLoader.isProfile = isProfile;
        }
        return imageLoader;
    }

    /**
     * Each position becomes its own view type, so RecyclerView passes the position to
     * onCreateViewHolder and reuses a holder only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Branches are tested in order: trending layout, then the screenType 3000 stock row at
     * position 0, then the guru range, then the default card. The holder cast in each branch
     * relies on onCreateViewHolder having made the matching holder for that position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (layoutType == R.layout.trending_item) {
            BloggerViewHolder viewHolder = (BloggerViewHolder) holder;
            BloggerHome blog = items2.get(position);
            if (showSequence) {
                viewHolder.sequenceView.setText(String.valueOf(position + 1));
                viewHolder.sequenceView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sequenceView.setVisibility(View.GONE);
            }

            // Position and item go into view tags so click handlers can read them back without a
            // lookup.
            viewHolder.layout.setTag(R.string.view_tag_listitem, position);
            viewHolder.layout.setTag(R.string.cursor_tag_listitem, blog);


            // Rows on screenType 1200 show a delete icon on the saved button.
            if (screenType == 1200) {
                viewHolder.savedButton.setBackground(resources.getDrawable(R.drawable.ic_action_delete));
            }
            String data = blog.getTitle();
            if (data != null) {
                viewHolder.senderLabel.setText(Html.fromHtml(data));
            }
            // An unparsable rank leaves its value at 0 and the row is still drawn.
            Integer stock1 = 0;
            try {
                stock1 = Integer.parseInt(blog.getCurrRank());
            } catch (NumberFormatException nfe) {
            }
            Integer stock2 = 0;
            try {
                stock2 = Integer.parseInt(blog.getPrevRank());
            } catch (NumberFormatException nfe) {
            }
            // A positive difference shows the down arrow, otherwise up: current "7", previous "3"
            // gives 4 and a down arrow; "3" and "7" gives -4 and an up arrow; equal or unparsable
            // ranks give an up arrow.
            Integer stockDiff = (stock1) - stock2;
            if (stockDiff > 0) {
                drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? resources.getDrawable(R.drawable.ic_action_stock_down, context.getTheme()):resources.getDrawable(R.drawable.ic_action_stock_down);
                viewHolder.arrowView.setImageDrawable(drawable);
            } else {
                drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? resources.getDrawable(R.drawable.ic_action_stock_up, context.getTheme()):resources.getDrawable(R.drawable.ic_action_stock_up);
                viewHolder.arrowView.setImageDrawable(drawable);
            }

            if (imageEnabled) {
                currentImageUrl = blog.getImageUrl();
                // A null or empty URL leaves the icon's visibility as it already was and loads
                // nothing.
                if (currentImageUrl != null && !currentImageUrl.isEmpty()) {
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    this.imageLoader.loadImage(currentImageUrl, viewHolder.downloadIcon);
                }
            } else {
                viewHolder.downloadIcon.setVisibility(View.GONE);
            }

            // The trending layout labels its tag button with the topic id and sets no click
            // listener on it here.
            String tags = blog.getTopicId();


            viewHolder.tagButton.setVisibility(View.VISIBLE);
            viewHolder.tagButton.setText(tags);

        } else if ((screenType == 3000) && (position==0)) {
            BloggerViewHolder viewHolder                = (BloggerViewHolder)holder;
            // With no quotes, both the card and the row layout are hidden and no position tag is
            // set.
            if(stocks.isEmpty()) {
                viewHolder.cardView.setVisibility(View.GONE);
                viewHolder.layout.setVisibility(View.GONE);
            }
            else {
                // Each quote rewrites the market time label, so the last quote's sector text is
                // the one shown.
                for (StockQuote stock : stocks) {
                    String price      = stock.lastTradedPrice;
                    // The change figure is parsed from the symbol field; Float.parseFloat throws
                    // NumberFormatException if it is not numeric.
                    Float changeValue = Float.parseFloat(stock.symbol);
                    Float priceValue  = stock.price;
                    String updatedSector = stock.sector;
                    viewHolder.marketTimeLabel.setText("Last Updated: "+updatedSector);


                    // A quote with id 100 fills the first index's views; any other id fills the
                    // second, so several non-100 quotes overwrite each other.
                    if (stock.getId() == 100) {
                        viewHolder.bseScoreView.setText(price);
                        // Shown as change then value in brackets: symbol "-12.5" and price 0.3
                        // give "-12.5 (0.3)" with a down arrow; a change of 0 gets the up arrow.
                        viewHolder.bsePercentScoreView.setText(changeValue+" "+"("+priceValue+")");
                        if (changeValue>= 0) {
                            viewHolder.bseScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_action_stock_up), null);
                        } else {
                            viewHolder.bseScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_action_stock_down), null);
                        }
                    } else {
                        viewHolder.nseScoreView.setText(price);
                        viewHolder.nsePercentScoreView.setText(changeValue+" "+"("+priceValue+")");
                        if (changeValue>= 0) {
                            viewHolder.nseScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_action_stock_up), null);
                        } else {
                            viewHolder.nseScoreView.setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(R.drawable.ic_action_stock_down), null);
                        }
                    }
                }
                // A click on this row reads position 0 from this tag and, on screenType 3000,
                // opens screen 2200.
                viewHolder.layout.setTag(R.string.view_tag_listitem, position);
            }
        } else if ((position > guruRangeStart) && (position < guruRangeEnd)) {
            GuruViewHolder viewHolder = (GuruViewHolder) holder;
            BloggerHome blog = items2.get(position);
            viewHolder.layout.setTag(R.string.view_tag_listitem, position);
            viewHolder.followButton.setTag(R.string.view_tag_listitem, position);
            viewHolder.layout.setTag(R.string.cursor_tag_listitem, blog);
            viewHolder.followButton.setTag(R.string.cursor_tag_listitem, blog);
            // The follow button is stored on the layout under R.id.showmore, the same key
            // BloggerViewHolder.onClick reads when offline.
            viewHolder.layout.setTag(R.id.showmore, viewHolder.followButton);

            String data = blog.getProfileName();
            if (data != null) {
                viewHolder.nameView.setText(Html.fromHtml(data));
            }

            if (imageEnabled) {
                currentImageUrl = blog.getProfileImage();
                if (currentImageUrl != null && !currentImageUrl.isEmpty()) {
                    viewHolder.topicImageCircle.setVisibility(View.VISIBLE);
                    drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? resources.getDrawable(R.drawable.bg_gradient, context.getTheme()):resources.getDrawable(R.drawable.bg_gradient);
                    ConversationHelper loader = this.imageLoader;
                    // fadeInEnabled is set on the shared thumbnail loader itself, so later loads
                    // through imageLoader also skip the fade-in.
                    loader.fadeInEnabled = false;
                    loader.loadImage(currentImageUrl, viewHolder.topicImageCircle);
                } else {
                    viewHolder.topicImageCircle.setVisibility(View.GONE);
                }

            } else {
                viewHolder.topicImageCircle.setVisibility(View.GONE);
            }
            viewHolder.followButton.setVisibility(View.VISIBLE);

            // A harvest time of 0 shows the add icon; any other value shows the following icon.
            if (blog.getClusterImageHarvestTime() == 0) {
                viewHolder.followButton.setImageResource(R.drawable.ic_add_circle_outline_black_48dp);
            } else {
                viewHolder.followButton.setImageResource(R.drawable.ic_action_following);
            }
            viewHolder.followersView.setText(blog.getAuthor());
            // A null or empty screen name hides the topic line; otherwise its text is set.
            if (blog.getScreenName() == null || blog.getScreenName().isEmpty()) {
                viewHolder.topicNameView.setVisibility(View.GONE);
            } else {
                viewHolder.topicNameView.setText(blog.getScreenName());
            }
        }else  {
            BloggerViewHolder viewHolder = (BloggerViewHolder) holder;
            BloggerHome blog = items2.get(position);

            // Elevation is set only from Lollipop on: the long-pressed row gets 8, the others 5.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (position == selectedPosition) {
                    viewHolder.cardView.setElevation(8);
                } else {
                    viewHolder.cardView.setElevation(5);
                }
            }
            if (headerText != null) {
                viewHolder.locationView.setVisibility(View.VISIBLE);
                viewHolder.locationView.setText(headerText);
            } else {
                viewHolder.locationView.setVisibility(View.GONE);
            }

            // In this layout the number is drawn in white.
            if (showSequence) {
                viewHolder.sequenceView.setText(String.valueOf(position + 1));
                viewHolder.sequenceView.setTextColor(Color.WHITE);
                viewHolder.sequenceView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sequenceView.setVisibility(View.GONE);
            }
            viewHolder.layout.setTag(R.string.view_tag_listitem, position);
            viewHolder.savedButton.setTag(R.string.view_tag_listitem, position);
            viewHolder.layout.setTag(R.string.cursor_tag_listitem, blog);
            viewHolder.savedButton.setTag(R.string.cursor_tag_listitem, blog);
            // Stored so that an offline tap on the card can expand the description through this
            // button.
            viewHolder.layout.setTag(R.id.showmore, viewHolder.showMoreButton);


            // Screen 1200 shows delete; screens 3000 and 2100 show one icon when savedState is "1"
            // and another for any other or null value.
            if (screenType == 1200) {
                viewHolder.savedButton.setBackground(resources.getDrawable(R.drawable.ic_action_delete));
            } else if ((screenType == 3000) || (screenType == 2100)) {
                if ((blog.getSavedState() != null) && ((blog.getSavedState().equals("1")))) {
                    viewHolder.savedButton.setBackground(resources.getDrawable(R.drawable.ic_action_beenhere));
                } else {
                    viewHolder.savedButton.setBackground(resources.getDrawable(R.drawable.ic_action_turned_in));
                }
            }

            String data = blog.getTitle();
            if (data != null) {
                viewHolder.senderLabel.setText(Html.fromHtml(data));
            }

            // Items with no harvest time, or whose apiTypeList contains 2100, keep the time
            // label's space but hide it.
            if (blog.getClusterImageHarvestTime() == 0 || blog.getApiTypeList().contains(2100)) {
                viewHolder.timeLabel.setVisibility(View.INVISIBLE);

            } else {
                viewHolder.timeLabel.setVisibility(View.VISIBLE);
                Date currentDate = new Date();
                long currentdate = currentDate.getTime();

                // Gives text relative to now, at a resolution no finer than seconds.
                String relativeDate = DateUtils.getRelativeTimeSpanString(blog.getClusterImageHarvestTime(), currentdate, DateUtils.SECOND_IN_MILLIS).toString();
                if (relativeDate != null) {
                    try {
                        // Turns percent escapes into characters and '+' into spaces; if decoding
                        // fails, the exception is ignored and the undecoded text is shown.
                        relativeDate = URLDecoder.decode(relativeDate, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                viewHolder.timeLabel.setText(relativeDate);
            }

            String source = blog.getSource();
            // The source line appears only when the source is non-blank and differs from the one
            // source name the code excludes.
            if (source != null && !source.trim().isEmpty() && !(source.equals("Rediff News"))) {
                viewHolder.sourceView.setVisibility(View.VISIBLE);
                viewHolder.sourceView.setText(source);
            } else {
                viewHolder.sourceView.setVisibility(View.GONE);
            }


            if (imageEnabled) {
                currentImageUrl = blog.getImageUrl();
                if (currentImageUrl != null && !currentImageUrl.isEmpty()) {
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);

                    drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)? resources.getDrawable(R.drawable.bg_gradient, context.getTheme()):resources.getDrawable(R.drawable.bg_gradient);
                    // Positions 0, 5, 10 and so on are inflated with blog_home_item_new and get
                    // white title text on the gradient; others get black text.
                    if (position % 5 == 0) {
                        viewHolder.senderLabel.setTextColor(Color.WHITE);
                        viewHolder.senderLabel.setBackground (drawable);
                    }else {
                        viewHolder.senderLabel.setTextColor(Color.BLACK);
                    }
                    this.imageLoader.loadImage(currentImageUrl, viewHolder.downloadIcon);

                } else {
                    // Without an image, the title switches to black on white with 5 px side and 20
                    // px top and bottom padding.
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    viewHolder.senderLabel.setTextColor(Color.BLACK);
                    viewHolder.senderLabel.setBackgroundColor(Color.WHITE);
                    viewHolder.senderLabel.setPadding(5,20,5,20);
                }
            } else {
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.senderLabel.setTextColor(Color.BLACK);
                viewHolder.senderLabel.setBackgroundColor(Color.WHITE);
                viewHolder.senderLabel.setPadding(5,20,5,20);
            }

            String tagName = "";
            blog.getAuthor();
            // Screen 1055 labels the tag button with the topic id; all other screens use the
            // item's tags.
            if (screenType == 1055) {
                viewHolder.layout.setTag(R.string.view_tag_listitem, position);
                tagName = blog.getTopicId();
            } else {
                tagName = blog.getTags();
            }


            // An empty tag hides the button but keeps its space. apiType "1100" shows the tag
            // after two spaces; otherwise spaces become underscores, so "stock market" shows as
            // "stock_market".
            if (tagName == null || tagName.isEmpty()) {
               viewHolder.tagButton.setVisibility(View.INVISIBLE);

            } else if (String.valueOf(1100).equals(blog.getApiType())){

                    viewHolder.tagButton.setVisibility(View.VISIBLE);
                    viewHolder.tagButton.setText("  " + tagName);

            } else {
                viewHolder.tagButton.setVisibility(View.VISIBLE);
                viewHolder.tagButton.setText(tagName.replace(" ","_"));
            }
            // The unmodified tag is stored for the adapter's onClick, which derives the
            // underscored name again; the listener is set only when the tag is non-empty, so
            // onClick always finds a tag.
            if (viewHolder.tagButton != null && (viewHolder.tagButton.getId() == R.id.tagbutton)) {
                if (tagName != null && !tagName.isEmpty()) {
                    viewHolder.tagButton.setTag(R.string.tags, tagName);
                    viewHolder.tagButton.setOnClickListener(this);
                    viewHolder.tagButton.setEnabled(true);
                    viewHolder.tagButton.setTextColor(Color.WHITE);
                } else {
                    viewHolder.tagButton.setTextColor(Color.WHITE);
                    viewHolder.tagButton.setEnabled(false);
                }
            }


            // apiType "3000" or "999" shows the breaking-news indicator and colours the time label
            // with toolbarColor.
            String apiType = blog.getApiType();
            boolean isRediff = (apiType != null) && ((apiType.equals(String.valueOf(3000)) || (apiType.equals(String.valueOf(999)))));
            if (isRediff) {
                viewHolder.breakingNewsIndicator.setVisibility(View.VISIBLE);
                viewHolder.timeLabel.setTextColor(toolbarColor);
            } else {
                viewHolder.breakingNewsIndicator.setVisibility(View.GONE);
                viewHolder.timeLabel.setTextColor(greyColor);
            }

            // Runs after the colour set above and overrides it: followed tags get black text on
            // the float background, all others white text on the follow background.
            if (this.followedTopics != null && this.followedTopics.contains(tagName)) {
                viewHolder.tagButton.setTextColor(Color.BLACK);
                viewHolder.tagButton.setBackground(context.getResources().getDrawable(R.drawable.background_button_float));
            } else {
                viewHolder.tagButton.setTextColor(Color.WHITE);
                viewHolder.tagButton.setBackground(context.getResources().getDrawable(R.drawable.tags_follow_background));
            }

            // The description is filled but stays hidden until the show-more button is tapped; an
            // empty description hides that button but keeps its space.
            if (blog.getDescription() != null && !blog.getDescription().trim().equals("")) {
                viewHolder.descriptionView.setText(Html.fromHtml(blog.getDescription()));
                viewHolder.showMoreButton.setVisibility(View.VISIBLE);
                viewHolder.descriptionView.setVisibility(View.GONE);
            } else {
                viewHolder.descriptionView.setVisibility(View.GONE);
                viewHolder.showMoreButton.setVisibility(View.INVISIBLE);
            }

            // Only this branch stores the position under this key, which onLongClick needs; rows
            // without it do not start action mode.
            viewHolder.layout.setTag(com.google.android.material.R.string.abc_shareactionprovider_share_with, position);
            if(screenType == 3000)
            {
                // The guru strip appears when mobileTitle2 and profileName are both non-empty and
                // the profile name is not the excluded source name or a conversation sender is
                // set.
                if ((blog.getMobileTitle2() != null) && (!blog.getMobileTitle2().equals("")) && (blog.getProfileName() != null) &&
                        (!blog.getProfileName().equals("")) && (!blog.getProfileName().equals("Rediff News") || ((blog.getConvSenderPrc() != null) && !blog.getConvSenderPrc().equals("")))) {
                    viewHolder.guruLayout.setVisibility(View.VISIBLE);
                    viewHolder.guruName.setText(blog.getProfileName());
                    this.profileImageLoader.loadImage(blog.getProfileImage(), viewHolder.guruImage);
                    viewHolder.guruLayout.setTag(R.string.cursor_tag_listitem, blog);
                } else {
                    viewHolder.guruLayout.setVisibility(View.GONE);
                }

                // A sender equal to mobileTitle2 shows the own-message layout; any other sender
                // shows the other layout with that sender's profile image.
                if ((blog.getConvSenderPrc() != null) && !blog.getConvSenderPrc().equals("")) {
                    if (blog.getConvSenderPrc().equals(blog.getMobileTitle2())) {
                        viewHolder.convOwnLayout.setVisibility(View.VISIBLE);
                        viewHolder.convOtherLayout.setVisibility(View.GONE);
                        viewHolder.convOwnLayout.setTag(R.string.cursor_tag_listitem, blog);
                        viewHolder.guruConvText.setText(blog.getConvMessage());
                    } else {
                        // Built from the host_profile_images string plus "/image.php?uid=" and the
                        // sender value, then "&type=profile".
                        String prcImageUrl = new StringBuilder(context.getString(R.string.host_profile_images) + "/image.php?uid=").append(blog.getConvSenderPrc()).append("&type=profile").toString();
                        viewHolder.convOtherLayout.setVisibility(View.VISIBLE);
                        viewHolder.convOwnLayout.setVisibility((View.GONE));
                        viewHolder.convOtherLayout.setTag(R.string.cursor_tag_listitem, blog);
                        viewHolder.nonGuruConvText.setText(blog.getConvMessage());
                        this.imageLoader.loadImage(prcImageUrl, viewHolder.convGuruImage);
                    }
                } else {
                    viewHolder.convOwnLayout.setVisibility(View.GONE);
                    viewHolder.convOtherLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * viewType is the adapter position, because getItemViewType returns it. Screen 3000 gets the
     * market layout at 0 and the rule of 5 elsewhere; it is tested before the guru range. Only the
     * guru range returns a GuruViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (layoutType == R.layout.trending_item) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_item, parent, false);
        } else if (screenType == 3000) {
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.money_now_layout, parent, false);
            } else if (viewType % 5 == 0) {
                view= LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_home_item_new, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_home_item_new_2, parent, false);
            }
        } else if ((viewType > guruRangeStart) && (viewType < guruRangeEnd)) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guru_trending_topics, parent, false);
            GuruViewHolder guruHolder = new GuruViewHolder(view);
            return guruHolder;
        } else  if (viewType%5 == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_home_item_new, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_home_item_new_2, parent, false);
        }
        BloggerViewHolder bloggerHolder = new BloggerViewHolder(view);
        return bloggerHolder;
    }


    /*implementing the onclick() of Multiple elements*/

    @Override
    public void onClick(View view) {
        // Holds the tag text only for views tagged under R.string.tags during binding.
        String tag = (String) view.getTag(R.string.tags);

        switch (view.getId()) {

            // Screen 1200 passes the action on at once; other screens do so only if the login
            // preference is set, and otherwise send the login_snack message to the listener.
            case  R.id.savedButton:
                if (listener == null) {
                    return;
                }
                if (screenType == 1200) {
                    listener.onItemAction(view, (Integer) view.getTag(R.string.view_tag_listitem), (BloggerHome) view.getTag(R.string.cursor_tag_listitem));
                } else {
                    if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                        listener.onItemAction(view, (Integer) view.getTag(R.string.view_tag_listitem), (BloggerHome) view.getTag(R.string.cursor_tag_listitem));
                    } else {
                        listener.onLoginPrompt(context.getString(R.string.login_snack));
                    }
                }
            break;

            case  R.id.tagbutton:
                // Passes both the underscored name and the original, for example "stock_market"
                // and "stock market".
                String hashName = tag.replace(" ", "_");

                if (listener != null) {
                    listener.onTagClick(view, hashName, tag);
                }

                break;

            default:break;
        }

    }

    /**
     * Callback for the long-press action mode; it acts on selectedBlog, which must be set before
     * the mode starts.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionmode, Menu menu) {
            if (context != null) {
                // Replaces any existing items with the share menu; with a null context the menu
                // stays as given.
                menu.clear();
                ((Activity) context).getMenuInflater().inflate(R.menu.share_menu, menu);
            }
            actionModeActive = true;
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                // Accept and share both call shareShortened with isShare false, so the plain URL
                // goes straight to the share chooser.
                case R.id.action_message_accept:
                case R.id.action_share_action:

                    shareShortened(selectedBlog.getUrl(), selectedBlog.getTitle(), selectedBlog.getDescription(), null, false);
                    mode.finish();
                    break;

                case R.id.action_message_reject:
                    mode.finish();
                    break;

                // Forwarding always tries to shorten first and then opens BloggerActivity with the
                // text instead of the chooser.
                case R.id.action_forward:
                    shareShortenedAsync(selectedBlog.getUrl(), selectedBlog.getTitle(), selectedBlog.getDescription(), null);
                    mode.finish();
                    break;


                default:
                    break;
            }

            // Returns false whatever the choice, even after handling an item.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Refreshes the old row before clearing the index, so it is rebound with the normal
            // elevation of 5; clearing first would pass -1.
            notifyItemChanged(selectedPosition);
            selectedPosition = -1;
            actionModeActive = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode arg0, Menu menu) {
            ((BloggerActivity) context).setupActionMode(screenType, null);
            return true;
        }
    }

    /**
     * With isShare false, the long URL is shared at once; with true, a background task tries to
     * shorten it first, and the passed view, if any, is hidden until the task ends.
     */
    public void shareShortened(String longUrl, String title, String description, View view, boolean isShare) {
        if (isShare) {
            new AsyncTask<Object, Void, Banner>() {

                @Override
                protected void onPreExecute() {
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                protected Banner doInBackground(Object... params) {
                    Bundle serviceArgs = new Bundle();

                    try {
                        // The service gets the URL as UTF-8 bytes in Base64 under "shorten_url".
                        serviceArgs.putString("shorten_url", JournalUtils.encodeBase64(longUrl.getBytes("UTF-8")));

                        NewsCenterBinderContract service = ServiceHelper.getService();
                        SyncAdapter.SyncType operationType = SyncAdapter.SyncType.SHORTEN_URL;

                        // Any non-Banner response is turned into a ServiceException; that and the
                        // other caught exceptions all lead to a null result.
                        ResponseType response = ((NewsCenterBinder) service).openSession(operationType.ordinal(), serviceArgs, true);

                        if (response instanceof Banner) {
                            return (Banner) response;
                        } else {
                            throw new ServiceException(-1);
                        }
                    } catch (UnsupportedEncodingException e) {
                    } catch (RemoteException e) {
                    } catch (ServiceException e) {
                    }
                    return null;
                }

                protected void onPostExecute(Banner banner) {
                    String shortUrl;
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            view.setElevation( 0);
                        }
                    }
                    // A returned short link is saved in the ShortURL table, keyed by the long URL;
                    // with no link the long URL is shared instead.
                    if (banner != null && banner.linkText != null) {
                        shortUrl = banner.linkText;
                        ContentValues cv = new ContentValues();
                        cv.put("shortUrl", shortUrl);
                        cv.put("urlToShorten", longUrl);
                        cv.put("guid", longUrl);
                        BloggerHomeProvider.upsert(context, ShortURL.CONTENT_URI, longUrl, cv);
                    } else {
                        shortUrl = longUrl;
                    }
                    shareText(shortUrl, title, description, false);
                }
            }.execute();
        } else {
            shareText(longUrl, title, description, false);
        }
    }

    /**
     * Same shortening steps as shareShortened, but the result is always forwarded, with isForward
     * set to true.
     */
    public void shareShortenedAsync(String longUrl, String title, String description, View view) {

        new AsyncTask<Object, Void, Banner>() {

            @Override
            protected void onPreExecute() {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected Banner doInBackground(Object... params) {
                Bundle serviceArgs = new Bundle();

                try {
                    serviceArgs.putString("shorten_url", JournalUtils.encodeBase64(longUrl.getBytes("UTF-8")));

                    NewsCenterBinderContract service = ServiceHelper.getService();
                    SyncAdapter.SyncType operationType = SyncAdapter.SyncType.SHORTEN_URL;

                    ResponseType response = ((NewsCenterBinder) service).openSession(operationType.ordinal(), serviceArgs, true);

                    if (response instanceof Banner) {
                        return (Banner) response;
                    } else {
                        throw new ServiceException(-1);
                    }
                } catch (UnsupportedEncodingException e) {
                } catch (RemoteException e) {
                } catch (ServiceException e) {
                }
                return null;
            }

            protected void onPostExecute(Banner banner) {
                String shortUrl;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setElevation( 0);
                    }
                }
                if (banner != null && banner.linkText != null) {
                    shortUrl = banner.linkText;
                    ContentValues cv = new ContentValues();
                    cv.put("shortUrl", shortUrl);
                    cv.put("urlToShorten", longUrl);
                    cv.put("guid", longUrl);
                    BloggerHomeProvider.upsert(context, ShortURL.CONTENT_URI, longUrl, cv);
                } else {
                    shortUrl = longUrl;
                }
                shareText(shortUrl, title, description, true);
            }
        }.execute();
    }

    /**
     * Builds one ACTION_SEND intent per activity that handles plain text, each fixed to that
     * activity and given text that depends on its package name. If no activity matches, nothing
     * starts.
     */
    public void shareText(String url, String title, String description, boolean isForward) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                String pkgname = info.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                // Package names are matched by substring and the first match wins; the "tweet"
                // test catches any package containing that word.
                if (pkgname.contains("com.facebook.katana")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(title).append("\n").append(url)
                            .append(BloggerHomeFragment2.SHARE_SUFFIX).toString());
                } else if (pkgname.contains("com.twitter.android") || pkgname.contains("tweetcaster") || pkgname.contains("tweet")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, title + " " + url + " -via @ExampleApps");
                } else if (pkgname.contains("com.google.android.apps.plus")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + url + " #ExampleNews");
                } else if (pkgname.contains("com.google.android.talk")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(title).append("\n").append(url)
                            .append(BloggerHomeFragment2.SHARE_SUFFIX).toString());
                } else if (pkgname.contains("com.yahoo.mobile.client.android.mail") || pkgname.contains("com.google.android.gm") || pkgname.contains("com.jallenor.mail.and")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(description).append("...\n\n").append(url)
                            .append(BloggerHomeFragment2.SHARE_SUFFIX).toString());
                } else {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder().append(url)
                            .append(BloggerHomeFragment2.SHARE_SUFFIX).toString());
                }
                targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                targetedShareIntents.add(targetedShareIntent);
            }
            Intent chooserIntent = Intent.createChooser(share, context.getString(R.string.dialog_share_title));
            // The targeted intents are added as the chooser's first entries, ahead of the targets
            // it finds for the generic share intent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            if (isForward) {
                Intent rediffIntent = new Intent(context, BloggerActivity.class);
                rediffIntent.setAction(Intent.ACTION_SEND);
                rediffIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Title and URL are joined with no separator, then the share suffix is appended.
                rediffIntent.putExtra(Intent.EXTRA_TEXT, title + url + BloggerHomeFragment2.SHARE_SUFFIX);
                rediffIntent.setType("text/plain");
                context.startActivity(rediffIntent);
            } else {
                context.startActivity(chooserIntent);
            }
        }

    }


    /**
     * Looks up every view it might need; ids missing from the inflated layout (such as in
     * money_now_layout) leave fields null, so only showMoreButton, savedButton and the screenType
     * 3000 views are null-checked.
     */
    public class BloggerViewHolder extends ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public final CardView cardView;
        public final RelativeLayout layout;
        public final TextView senderLabel;
        public final TextView timeLabel;
        public final CropImageView downloadIcon;
        public final TextView descriptionView;
        public ImageView arrowView;
        public ImageView savedButton;
        public final TextView tagButton;
        public TextView sourceView;
        public View breakingNewsIndicator;
        public final ImageView showMoreButton;
        public final TextView sequenceView;
        public final TextView locationView;

        public RelativeLayout convOwnLayout, convOtherLayout, guruLayout;
        public TextView guruName, guruConvText, nonGuruConvText;
        public ImageView convGuruImage;
        public CircleImageView guruImage;

        public TextView bseScoreView;
        public TextView bsePercentScoreView;
        public TextView nseScoreView;
        public TextView nsePercentScoreView;
        public TextView marketTimeLabel;


        public BloggerViewHolder(View view) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.listitem_layout);
            senderLabel = (TextView) view.findViewById(R.id.senderLabel);
            timeLabel = (TextView) view.findViewById(R.id.timeLabel);
            downloadIcon = (CropImageView) view.findViewById(R.id.downloadIcon);
            sequenceView = (TextView) view.findViewById(R.id.seqNumber);
            savedButton = (ImageView) view.findViewById(R.id.savedButton);
            tagButton = (TextView) view.findViewById(R.id.tagbutton);
            sourceView = (TextView) view.findViewById(R.id.source);
            breakingNewsIndicator = view.findViewById(R.id.breaking_news_indicator);
            descriptionView = (TextView) view.findViewById(R.id.description);
            showMoreButton = ((ImageView) view.findViewById(R.id.showmore));
            arrowView = (ImageView) view.findViewById(R.id.arrow);
            locationView = (TextView) view.findViewById(R.id.tvlocation);

            cardView=(CardView)view.findViewById(R.id.cardview_top);

            // Card taps and long presses come back to this holder, which reads the tags set during
            // binding.
            layout.setOnClickListener(this);

            if ((categoryId[0] != null) && !(categoryId[0].equals(String.valueOf(1000))))
                layout.setOnLongClickListener(this);

            if (showMoreButton != null) {
                showMoreButton.setOnClickListener(this);
                // The show-more button carries its description view so onClick can toggle it.
                showMoreButton.setTag(R.string.desc, descriptionView);
                showMoreButton.setTag(R.string.tags, tagButton);
            }

            if (savedButton != null) {
                savedButton.setOnClickListener(this);
                savedButton.setTag(R.string.desc, descriptionView);
                savedButton.setTag(R.string.tags, tagButton);
            }

           // Conversation, guru and market views exist only on screenType 3000; on other screens
           // these fields stay null.
           if (screenType == 3000) {

                convOwnLayout = (RelativeLayout) view.findViewById(R.id.conv_data_own);
                convOtherLayout = (RelativeLayout) view.findViewById(R.id.conv_data_other);
                guruLayout = (RelativeLayout) view.findViewById(R.id.guru_data);
                guruName = (TextView) view.findViewById(R.id.guru_name);

                guruImage = (CircleImageView) view.findViewById(R.id.guru_image);

                guruConvText = (TextView) view.findViewById(R.id.guru_conv_text);

                nonGuruConvText = (TextView) view.findViewById(R.id.nonguru_conv_text);

                convGuruImage = (ImageView) view.findViewById(R.id.conv_guru_image);
                if (guruLayout != null) {
                    guruLayout.setOnClickListener(this);
                }

                if (convOwnLayout != null) {
                    convOwnLayout.setOnClickListener(this);
                }

                if (convOtherLayout != null) {
                    convOtherLayout.setOnClickListener(this);
                }

                marketTimeLabel=(TextView) view.findViewById(R.id.markettimeLabel);
                bseScoreView=(TextView) view.findViewById(R.id.bse_score_moneywiz);
                bsePercentScoreView=(TextView) view.findViewById(R.id.bse_percent_score_moneywiz);
                nseScoreView=(TextView) view.findViewById(R.id.nse_score_moneywiz);
                nsePercentScoreView=(TextView) view.findViewById(R.id.nse_percent_score_moneywiz);
                TextView quoteView=(TextView) view.findViewById(R.id.getQuote);

            }

        }

        /**
         * Handles show-more, conversation and card taps, using view ids and tags to tell them
         * apart.
         */
        @Override
        public void onClick(View view) {

            Log.d("position", "onClick");

            // Toggles the description between gone and visible and flips the arrow to match.
            if (view.getId() == R.id.showmore) {
                TextView description = (TextView) showMoreButton.getTag(R.string.desc);
                ImageView button = (ImageView) view;
                if (description.getVisibility() == View.GONE) {
                    description.setVisibility(View.VISIBLE);
                    button.setImageResource(R.drawable.up_arrow);
                } else {
                    description.setVisibility(View.GONE);
                    button.setImageResource(R.drawable.down_arrow);
                }
            } else if((view.getId() == R.id.conv_data_own) || (view.getId() == R.id.conv_data_other)) {
                BloggerHome bloggerHome = (BloggerHome) view.getTag(R.string.cursor_tag_listitem);
                Bundle args = new Bundle();
                Intent chatIntent = new Intent(context, ChatActivity.class);
                boolean isValid = false;
                // A "guru" conversation opens with cid "guru." plus the sender value; otherwise
                // non-empty tags give a topic chat, so tags "Sensex" yield cid "topic.sensex" and
                // name "#Sensex".
                if (bloggerHome.getConvType().equals("guru")) {
                    isValid = true;
                    args.putString("cid", "guru." + bloggerHome.getConvSenderPrc());
                    args.putString("convname", "@" + bloggerHome.getConvSender());
                } else if ((bloggerHome.getTags() != null) && !(bloggerHome.getTags().equals(""))) {
                    isValid = true;
                    args.putString("cid", "topic." + bloggerHome.getTags().toLowerCase());
                    args.putString("convname", "#" + bloggerHome.getTags());
                }

                args.putInt("admin", 0);
                args.putInt("write", 1);
                args.putString("nowmsgid", bloggerHome.getConvMessageId());
                chatIntent.putExtras(args);

                // Without a guru type or tags, the chat does not start and a short info snackbar
                // appears instead.
                if (isValid) {
                    context.startActivity(chatIntent);
                } else {
                    SnackBar.Builder alertBuilder = new SnackBar.Builder((Activity) context);
                    alertBuilder.withMessage("This chat is not valid!");
                    alertBuilder.withDuration(Short.valueOf((short) 5000));
                    alertBuilder.withStyle(SnackBar.Style.INFO);
                    alertBuilder.show();
                }
            } else if (view.getId() == R.id.guru_data) {
                // the guru card has no click action
            } else {
                // Set during binding on layouts and saved buttons; screen 3000's market row gets
                // it only when stocks is not empty.
                int position = (Integer) view.getTag(R.string.view_tag_listitem);
                if ((position == 0) && (screenType == 3000)) {
                    ((BloggerActivity) context).openScreen(2200, null, null);
                } else {
                    BloggerHome blog = (BloggerHome) view.getTag(R.string.cursor_tag_listitem);
                    if (listener != null) {
                        // Offline, the tap clicks the show-more button stored on the layout; a
                        // saved-button tap finds no such tag and does nothing.
                        if (!JournalUtils.isNetworkConnected(context)) {
                            // offline: expand the description instead of opening the item
                            ImageView description = (ImageView) view.getTag(R.id.showmore);
                            if (description != null) {
                                description.performClick();
                            }
                        } else {
                            // Online, the saved button needs the login preference before passing
                            // the action on; other views pass it on directly.
                            if (view.getId() == R.id.savedButton) {
                                if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                                    listener.onItemAction(view, position, blog);
                                } else {
                                    listener.onLoginPrompt(context.getString(R.string.login_snack));
                                }
                            } else {
                                listener.onItemAction(view, position, blog);
                            }
                        }
                    }
                }
            }

        }

        /**
         * While action mode is active, the tap only refreshes the selected row and is consumed.
         * Otherwise it selects the row, refreshes it at elevation 8, captures the item and starts
         * action mode.
         */
        @Override
        public boolean onLongClick(View view) {
            if (actionModeActive) {
                notifyItemChanged(selectedPosition);
            } else {
                Object positionTag = view.getTag(com.google.android.material.R.string.abc_shareactionprovider_share_with);
                // Rows bound outside the default branch carry no position tag, so the press is not
                // consumed.
                if (positionTag == null) {
                    return false;
                }
                selectedPosition = (Integer) positionTag;
                actionModeActive = true;
                notifyItemChanged(selectedPosition);
                selectedBlog = items2.get(selectedPosition);
                ((AppCompatActivity) context).startSupportActionMode(new ActionModeCallback());
            }
            return true;
        }


    }

    /**
     * Row for the guru-range layout; the cropped image is hidden and the circular image is shown.
     */
    public class GuruViewHolder extends ViewHolder implements View.OnClickListener {
        public final RelativeLayout layout;
        public final TextView nameView;
        public final TextView topicNameView;
        public final CropImageView topicImage;
        public final TextView followersView;
        public final ImageView followButton;
        public final CircleImageView topicImageCircle;

        public GuruViewHolder(View view) {
            super(view);
            layout = ((RelativeLayout) view.findViewById(R.id.listitem_layout));
            nameView = ((TextView) view.findViewById(R.id.guru_name));
            topicNameView = ((TextView) view.findViewById(R.id.guru_topic_name));
            topicImage = ((CropImageView) view.findViewById(R.id.guru_topic_image));
            followersView = ((TextView) view.findViewById(R.id.guru_followers));
            followButton = ((ImageView) view.findViewById(R.id.action_follow));
            topicImageCircle = ((CircleImageView) view.findViewById(R.id.guru_topic_image_c));
            topicImage.setVisibility(View.GONE);
            topicImageCircle.setVisibility(View.VISIBLE);
            layout.setOnClickListener(this);

            if (followButton != null) {
                followButton.setOnClickListener(this);
                // The follow button carries the name view under the tags key; binding adds
                // position and item tags.
                followButton.setTag(R.string.tags, nameView);
            }
        }

        /**
         * Both the card and the follow button call onItemAction with their tagged position and
         * item; listener must be non-null here, as this handler does not check it.
         */
        @Override
        public void onClick(View view) {
            BloggerHome blog = (BloggerHome) view.getTag(R.string.cursor_tag_listitem);
            listener.onItemAction(view, ((Integer) view.getTag(R.string.view_tag_listitem)), ((BloggerHome) view.getTag(R.string.cursor_tag_listitem)));
        }
    }

    /**
     * Callbacks the host supplies for item, saved-button, guru and follow actions, tag taps, and
     * login prompts for signed-out users.
     */
    public interface OnTrendingActionListener {
        public void onItemAction(View view, int position, BloggerHome blog);

        public void onTagClick(View view, String tagName, String tagNameOrig);

        public void onLoginPrompt(String message);
    }
}
