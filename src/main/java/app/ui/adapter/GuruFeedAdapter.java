/*
 * Renders a list whose first row is a two-tab switcher (STORIES and TOPICS) and whose other rows
 * are either article cards from data.topics or topic products from data.subcategories. The field
 * viewType selects which of the two lists fills those rows. Switching tabs updates viewType and
 * calls notifyDataSetChanged, so getCount and getItemViewType are evaluated again and the rows
 * rebind with the other layout. Row clicks reach onClick, which reads the model stored on the
 * clicked view and passes it to the ReadSelectionListener registered through setListener;
 * thumbnails load through the ConversationHelper given to the constructor.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import app.chat.message.Card;
import app.chat.message.Category;
import app.chat.message.Product;
import app.image.cache.ConversationHelper;

import com.jallenor.android.enterprisechat.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GuruFeedAdapter extends ArrayAdapter implements View.OnClickListener, TabHost.OnTabChangeListener {
    
    /**
     * Held weakly and assigned only by setListener; onClick dereferences it directly, so a
     * listener must be registered before rows can be tapped.
     */
    public WeakReference<ReadSelectionListener> listener;
    public Category data;
    /**
     * Scratch slot that holds each tab's indicator view in turn while the tab row is built; after
     * that it keeps the TOPICS indicator.
     */
    public View tabIndicator;
    /**
     * Both specs are created once, the first time the tab row is inflated.
     */
    public TabHost.TabSpec articlesTab, topicsTab;
    
    public ConversationHelper imageLoader;
    public Context context;
    /**
     * Chooses which list fills rows 1 and up. It starts on articles and is changed only by
     * onTabChanged.
     */
    public ItemType viewType = ItemType.TYPE_ARTICLE;

    /**
     * The ordinals 0, 1 and 2 double as the adapter's view-type ids, which is why getViewTypeCount
     * returns 3; reordering the constants changes those ids.
     */
    public enum ItemType {TYPE_TAB,TYPE_ARTICLE,TYPE_TOPIC};

    public interface ReadSelectionListener {
        void onArticleSelected(String title, String url);
        
        void onTopicSelected(String code);
    }
    
    public void setListener(ReadSelectionListener listener) {
        this.listener = new WeakReference<ReadSelectionListener>(listener);
    }
    
    public GuruFeedAdapter(Context context,ConversationHelper aq, int resource, ArrayList<Object> objects, Category data) {
        super(context, resource, objects);
        this.data = data;
        this.context = context;
        imageLoader = aq;
    }
    
    @Override
    public int getCount() {
        // The extra 1 is the tab row at position 0. For example, 4 topics in article mode give 5
        // rows, and an empty list still gives the single tab row.
        int count = 0;
        if (viewType == ItemType.TYPE_ARTICLE) {
            count = data.topics.size();
        } else {
            count = data.subcategories.size();
        }
        return count+1;
    }
    
    @Override
    public Object getItem(int position) {
        if (viewType == ItemType.TYPE_ARTICLE) {
            return data.topics.get(position);
        } else {
            return data.subcategories.get(position);
        }
    }
    
    @Override
    public int getViewTypeCount() {
        return 3;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Row 0 always reports the tab type, and every other row reports the current mode's type,
        // so a recycled view only comes back to rows that use its own layout.
        if (position == 0) {
            return ItemType.TYPE_TAB.ordinal();
        } else {
            return viewType.ordinal();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        int pos = getItemViewType(position);
        // Turns the ordinal back into the enum. This local variable hides the field, so the switch
        // below follows the row's type rather than the mode directly.
        ItemType viewType = ItemType.values()[pos];
        switch (viewType) {
            case TYPE_ARTICLE :
                if (data.topics.size() == 0) {
                    TextView t = new TextView(context);
                    t.setText("No Articles available");
                    t.setPadding(10, 0, 0, 0);
                    return t;
                } else {
                    ReadViewHolder holder;
                    // A recycled view is reused only if it carries a ReadViewHolder tag. A view
                    // without one, such as the plain TextView returned for an empty list, is
                    // replaced by a fresh inflation.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.recent_read, parent, false);
                        holder = new ReadViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (ReadViewHolder) convertView.getTag();
                        if (holder == null) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.recent_read, parent, false);
                            holder = new ReadViewHolder(convertView);
                            convertView.setTag(holder);
                        }
                    }
                    // Positions are shifted by one because row 0 is the tab switcher: position 1
                    // shows topics[0], and position 3 shows topics[2].
                    Card card = data.topics.get(position-1);//NOTE -1 here
                    // The card is kept under a separate tag key, so the plain tag can still hold
                    // the view holder; onClick reads it back from this key.
                    convertView.setTag(R.string.author_tag, card);
                    holder.title.setText(Html.fromHtml(card.getName()));
                    holder.description.setText(Html.fromHtml(card.description));
                    imageLoader.loadImage(card.imageUrl, holder.image);
                    // The click listener is set again on every bind because rows are recycled
                    // between models.
                    holder.root.setOnClickListener(this);
                }
                break;
            case TYPE_TOPIC :
                if (data.subcategories.size() == 0) {
                    TextView t = new TextView(context);
                    t.setText("No Topics available");
                    t.setPadding(10, 0, 0, 0);
                    return t;
                } else {
                    TopicViewHolder holder;
                    // Same holder reuse rule as the article branch, but with the topic layout and
                    // TopicViewHolder.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.guru_topic, parent, false);
                        holder = new TopicViewHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) convertView.getTag();
                        if (holder == null) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.guru_topic, parent, false);
                            holder = new TopicViewHolder(convertView);
                            convertView.setTag(holder);
                        }
                    }
                    // Uses the same one-row offset for the tab row: position 1 maps to
                    // subcategories[0].
                    Product product = data.subcategories.get(position-1);//NOTE position-1 here
                    convertView.setTag(R.string.author_tag, product);
                    holder.name.setText(Html.fromHtml(product.getCode()));
                    // The product's id is what gets passed to the image loader as the image
                    // source.
                    imageLoader.loadImage(product.id, holder.image);
                    holder.root.setOnClickListener(this);
                }
                break;
            case TYPE_TAB : 
                TabSwitcherViewHolder holder;
                // The tab host is configured only when the view is first inflated. A recycled tab
                // row already has its tabs, so only its holder is looked up.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.guru_home_selection_switch_layout, parent, false);
                    holder = new TabSwitcherViewHolder(convertView);
                    convertView.setTag(holder);
                    
                    // These tag strings must match the values compared in onTabChanged; otherwise
                    // switching tabs leaves the mode unchanged.
                    articlesTab = holder.tabHost.newTabSpec("STORIES");
                    topicsTab = holder.tabHost.newTabSpec("TOPICS");
                    
                    // A separate indicator view is inflated for each tab because one view cannot
                    // be attached to two tab widgets.
                    tabIndicator = LayoutInflater.from(context).inflate(R.layout.gurutopic_tabhost_layout, holder.tabHost.getTabWidget(),false);
                    ((TextView) tabIndicator.findViewById(R.id.exchange_title_moneywiz)).setText("STORIES");
                    articlesTab.setIndicator(tabIndicator);
                    articlesTab.setContent(new EmptyTabContentFactory());
                    
                    tabIndicator = LayoutInflater.from(context).inflate(R.layout.gurutopic_tabhost_layout, holder.tabHost.getTabWidget(),false);
                    ((TextView) tabIndicator.findViewById(R.id.exchange_title_moneywiz)).setText("TOPICS");
                    topicsTab.setIndicator(tabIndicator);
                    topicsTab.setContent(new EmptyTabContentFactory());
                    
                    // TabHost requires setup() before addTab. Each spec already has its indicator
                    // and content set by this point, which addTab also needs.
                    holder.tabHost.setup();
                    holder.tabHost.addTab(articlesTab);
                    holder.tabHost.addTab(topicsTab);
                    holder.tabHost.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bt_cancel_focused));
                } else {
                    holder = (TabSwitcherViewHolder) convertView.getTag();
                }
                // The change listener is attached again on every bind, so a recycled tab row still
                // reports to this adapter.
                holder.tabHost.setOnTabChangedListener(this);
                break;
        }
        
        return convertView;
    }

    /**
     * Dispatches on the clicked view's id: article rows are identified by their root layout id,
     * and topic rows by theirs.
     */
    @Override
    public void onClick(View v) {
        Card card;
        int id = v.getId();
        if (id == R.id.guru_reads_top_layout) {
            card = (Card) v.getTag(R.string.author_tag);
            // An article click passes the card's name and url.
            listener.get().onArticleSelected(card.name, card.url);
        } else if (id == R.id.guru_topic_relativeLayout) {
            // A topic click passes only the product's code to the listener.
            Product p = (Product) v.getTag(R.string.author_tag);
            listener.get().onTopicSelected(p.code);
        }
    }

    /**
     * Caches the article row's child views so that rebinding avoids repeated findViewById calls;
     * the root is the view that receives clicks.
     */
    public class ReadViewHolder {
        public ViewGroup root;
        public ImageView image;
        public TextView title, description;
        
        public ReadViewHolder(View view) {
            root = (ViewGroup) view.findViewById(R.id.guru_reads_top_layout);
            title = (TextView)view.findViewById(R.id.guru_reads_title);
            description = (TextView)view.findViewById(R.id.guru_reads_description);
            image = (ImageView)view.findViewById(R.id.guru_reads_image);
        }
    }
    
    /**
     * Holds the TabHost found in the switcher row layout.
     */
    public class TabSwitcherViewHolder {
        public TabHost tabHost;
        
        public TabSwitcherViewHolder(View view) {
            tabHost = (TabHost) view.findViewById(R.id.story_title_switch_guru);
        }
        
    }
    
    /**
     * Caches the topic row's child views; the root is the view that receives clicks.
     */
    public class TopicViewHolder {
        public ViewGroup root;
        public ImageView image;
        public TextView name;
        
        public TopicViewHolder(View view) {
            root = (ViewGroup) view.findViewById(R.id.guru_topic_relativeLayout);
            name = (TextView)view.findViewById(R.id.topic_name);
            image = (ImageView)view.findViewById(R.id.topic_image);
        }
    }
    
    /**
     * Every tab needs content, so each one gets an empty View; the rows below the tabs are drawn
     * by the list itself rather than by the TabHost.
     */
    public class EmptyTabContentFactory implements TabHost.TabContentFactory {

        @Override
        public View createTabContent(String tag) {
            return new View(context);
        }
        
    }
    
    @Override
    public void onTabChanged(String tabId) {
        // An unrecognised tab id leaves viewType as it was, but the list is still refreshed.
        if (tabId.equals("STORIES")) {
            viewType = ItemType.TYPE_ARTICLE;
        } else if (tabId.equals("TOPICS")) {
            viewType = ItemType.TYPE_TOPIC;
        }
        notifyDataSetChanged();
    }
}
