/*
 * Renders a mixed list of Article entries in an ArrayAdapter: guru or topic headers, article items
 * and "more" footers. Taps are routed to the GuruMasterFragment held by listenerRef. getView picks
 * a layout from the item's ProfileItemType ordinal and reuses convertView when it already carries
 * a holder tag. It also stores the Article under R.string.author_tag on each tappable view.
 * onClick reads that tag back and, by view id, follows or unfollows, opens the article in
 * WebviewActivity, or opens the topic or guru page.
 */
package app.ui.adapter;

import app.chat.message.Article;
import app.chat.message.ArticleDetail;
import app.chat.ui.GuruMasterFragment;
import app.image.cache.ConversationHelper;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.android.journalism.ui.WebviewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecentReadsAdapter extends ArrayAdapter implements View.OnClickListener, ReadsAdapter.RecentReadsListener {
    public Context context;
    public ArrayList<Article> items;
    public ConversationHelper imageLoader;
    public ArticleDetail model;
    public GuruMasterFragment.GuruViewMode viewMode = GuruMasterFragment.GuruViewMode.USER_HOME_USER_VIEW;
    /**
     * Held weakly so the adapter does not keep the listener alive. Taps are ignored while it is
     * unset or after it has been collected.
     */
    public WeakReference<GuruActivity.Callbacks> listenerRef;

    /**
     * The list passed here goes only to ArrayAdapter, while this class reads from items. getCount
     * is therefore 0 until items is assigned.
     */
    public RecentReadsAdapter(Context context, ConversationHelper imageLoader, int resId, ArrayList<Object> items) {
        super(context, resId, items);
        this.context = context;
        this.imageLoader = imageLoader;
    }




    public void setListener(GuruActivity.Callbacks listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public int getItemViewType(int position) {
       // The view type is the ProfileItemType ordinal, which getView maps back to the type.
       // getViewTypeCount returns 4, so ordinals must stay below 4.
       return ((Article)items.get(position)).type.ordinal();
    }


    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder;
        View view;
        FooterViewHolder footerViewHolder;
        ItemViewHolder itemViewHolder;
        int itemViewType = getItemViewType(position);
        // Ordinals 0 and 2 share the header layout, 1 is an article row and 3 is a footer. Headers
        // show guruName for GURU and topicName otherwise.
        Article.ProfileItemType profileItemType = Article.ProfileItemType.values()[itemViewType];
        switch (profileItemType.ordinal()) {
            case 0:
            case 2:
                // The list recycles only views of the same type, so a tagged convertView already
                // has this layout. An untagged one is replaced by a fresh inflation.
                if (convertView != null) {
                    headerViewHolder = (HeaderViewHolder) convertView.getTag();
                    if (headerViewHolder == null) {
                        convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read_header, viewGroup, false);
                        headerViewHolder = new HeaderViewHolder(convertView);
                        convertView.setTag(headerViewHolder);
                    }
                } else {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read_header, viewGroup, false);
                    headerViewHolder = new HeaderViewHolder(convertView);
                    convertView.setTag(headerViewHolder);
                }
                Article item2 = (Article) this.items.get(position);
                // Stored under a keyed tag so it does not collide with the holder kept in the
                // plain tag.
                convertView.setTag(R.string.author_tag, item2);
                if (profileItemType == Article.ProfileItemType.GURU) {
                    headerViewHolder.headerName.setText(item2.guruName);
                } else {
                    headerViewHolder.headerName.setText(item2.topicName);
                }
                // Text and background are set on every bind, because reused views keep the
                // previous row's state.
                if (item2.followed) {
                    headerViewHolder.followButton.setText("UNFOLLOW");
                    headerViewHolder.followButton.setBackground(this.context.getResources().getDrawable(R.drawable.guru_button_background));
                } else {
                    headerViewHolder.followButton.setText("FOLLOW");
                    headerViewHolder.followButton.setBackground(this.context.getResources().getDrawable(R.drawable.guru_button_no_background));
                }
                headerViewHolder.headerName.setTag(R.string.author_tag, item2);
                headerViewHolder.headerName.setOnClickListener(this);
                view = convertView;
                headerViewHolder.followButton.setTag(R.string.author_tag, item2);
                headerViewHolder.followButton.setOnClickListener(this);
                // A topic named exactly "others" gets no follow button.
                if (profileItemType == Article.ProfileItemType.TOPIC && item2.topicName.equals("others")) {
                    headerViewHolder.followButton.setVisibility(View.GONE);
                } else {
                    headerViewHolder.followButton.setVisibility(View.VISIBLE);
                }
                return view;
            case 1:
                if (convertView != null) {
                    ItemViewHolder itemViewHolder2 = (ItemViewHolder) convertView.getTag();
                    if (itemViewHolder2 == null) {
                        convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read, viewGroup, false);
                        itemViewHolder2 = new ItemViewHolder(convertView);
                        convertView.setTag(itemViewHolder2);
                    }
                    itemViewHolder = itemViewHolder2;
                } else {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read, viewGroup, false);
                    itemViewHolder = new ItemViewHolder(convertView);
                    convertView.setTag(itemViewHolder);
                }
                Article item3 = (Article) this.items.get(position);
                convertView.setTag(R.string.author_tag, item3);
                // Only titled items get a click handler on topLayout. A null title shows "No
                // Posts", and any listener left from a previous bind stays in place.
                if (item3.title != null) {
                    ItemViewHolder.getTitleView(itemViewHolder).setText(Html.fromHtml(item3.title));
                    itemViewHolder.topLayout.setOnClickListener(this);
                } else {
                    ItemViewHolder.getTitleView(itemViewHolder).setText("No Posts");
                }
                String str = item3.description;
                // A null or empty description hides its view rather than showing blank space. The
                // image URL below follows the same rule.
                if (str == null || str.length() <= 0) {
                    itemViewHolder.descriptionView.setVisibility(View.GONE);
                } else {
                    itemViewHolder.descriptionView.setText(Html.fromHtml(item3.description));
                    itemViewHolder.descriptionView.setVisibility(View.VISIBLE);
                }
                String str2 = item3.imageUrl;
                if (str2 == null || str2.length() <= 0) {
                    itemViewHolder.imageView.setVisibility(View.GONE);
                } else {
                    // Images go through the ConversationHelper passed to the constructor.
                    this.imageLoader.loadImage(item3.imageUrl, itemViewHolder.imageView);
                    itemViewHolder.imageView.setVisibility(View.VISIBLE);
                }
                return convertView;
            case 3:
                if (convertView != null) {
                    footerViewHolder = (FooterViewHolder) convertView.getTag();
                    if (footerViewHolder == null) {
                        convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read_footer, viewGroup, false);
                        footerViewHolder = new FooterViewHolder(convertView);
                        convertView.setTag(footerViewHolder);
                    }
                } else {
                    convertView = LayoutInflater.from(this.context).inflate(R.layout.recent_read_footer, viewGroup, false);
                    footerViewHolder = new FooterViewHolder(convertView);
                    convertView.setTag(footerViewHolder);
                }
                Article item4 = (Article) this.items.get(position);
                convertView.setTag(R.string.author_tag, item4);
                // The more button carries the footer's Article so onClick can decide between the
                // topic and guru pages.
                FooterViewHolder.getMoreButton(footerViewHolder).setOnClickListener(this);
                FooterViewHolder.getMoreButton(footerViewHolder).setTag(R.string.author_tag, item4);
                return convertView;
            default:
                return convertView;
        }
    }


        @Override
    public void onClick(View view) {
        // A tap needs both a tagged Article and a live listener. The listener is cast to
        // GuruMasterFragment, so it must be one.
        Article article = (Article) view.getTag(R.string.author_tag);
        if (article != null && this.listenerRef != null && this.listenerRef.get() != null) {
            switch (view.getId()) {
                case R.id.follow_button:
                    ((GuruMasterFragment) this.listenerRef.get()).handleFeedItem(article);
                    return;
                case R.id.guru_reads_top_layout:
                    String url = article.url;
                    String title = article.title;
                    String description = article.description;
                    String img_url = article.imageUrl;
                    String topicName = article.topicName;
                    FragmentActivity activity = ((GuruMasterFragment) this.listenerRef.get()).getActivity();
                    // Builds a BloggerHome from the article's url, title, description and topic
                    // name, with the gurus toolbar colour resource passed to setOrder, and opens
                    // it in WebviewActivity.
                    BloggerHome bloggerHome = new BloggerHome();
                    bloggerHome.setOrder(R.color.toolbar_background_gurus);
                    bloggerHome.setUrl(url);
                    bloggerHome.setTitle(title);
                    bloggerHome.setDescription(description);
                    bloggerHome.setTags(topicName);
                    WebviewActivity.launch(bloggerHome, activity, false);
                    return;
                case R.id.header_name:
                    // Topic headers open the topic page using model.imageUrl, so model must be set
                    // before such a tap. Guru headers open the guru page.
                    if (article.type == Article.ProfileItemType.TOPIC) {
                        ((GuruMasterFragment) this.listenerRef.get()).openTopicArticle(this.model.imageUrl, article.topicName);
                        return;
                    } else {
                        ((GuruMasterFragment) this.listenerRef.get()).openGuruArticle(article);
                        return;
                    }
                case R.id.more_button:
                // Footers choose by topicName rather than by type: any non-null topic name opens
                // the topic page and also reads model.imageUrl.
                if (article.topicName != null) {
                    ((GuruMasterFragment) this.listenerRef.get()).openTopicArticle(this.model.imageUrl, article.topicName);
                    return;
                } else {
                    ((GuruMasterFragment) this.listenerRef.get()).openGuruArticle(article);
                    return;
                }
            }
        }
    }

    /**
     * Holds a header row's name view and follow button. It is an inner class, so each instance is
     * tied to this adapter.
     */
    public class HeaderViewHolder {
        public TextView headerName;
        public Button followButton;

        public HeaderViewHolder(View view) {
            super();
            this.headerName = (TextView) view.findViewById(R.id.header_name);
            this.followButton = (Button) view.findViewById(R.id.follow_button);
        }
    }

    /**
     * Holds an article row's title, description, image and the clickable top layout.
     */
    public static class ItemViewHolder {
        public ImageView imageView;
        public TextView descriptionView;
        public ViewGroup topLayout;
        public TextView titleView;

        public ItemViewHolder(View view) {
            super();
            this.titleView = (TextView) view.findViewById(R.id.guru_reads_title);
            this.descriptionView = (TextView) view.findViewById(R.id.guru_reads_description);
            this.imageView = (ImageView) view.findViewById(R.id.guru_reads_image);
            this.topLayout = (ViewGroup) view.findViewById(R.id.guru_reads_top_layout);
        }

        public static TextView getTitleView(ItemViewHolder itemViewHolder) {
            return itemViewHolder.titleView;
        }
    }

    /**
     * Holds the footer's more button, which onClick treats by id.
     */
    public static class FooterViewHolder {
        public TextView moreButton;

        public FooterViewHolder(View view) {
            super();
            this.moreButton = (TextView) view.findViewById(R.id.more_button);
        }

        public static TextView getMoreButton(FooterViewHolder footerViewHolder) {
            return footerViewHolder.moreButton;
        }
    }
}
