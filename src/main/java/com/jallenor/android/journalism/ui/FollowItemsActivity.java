/*
 * Runs a two-step picker: the user first chooses topics, then gurus, each shown as a tappable tile
 * in a flow container. LoadItemsTask asks the bound service for the list that matches followMode,
 * parses the JSON reply into ListItems and inflates one tile for each item with non-empty text,
 * tagging each tile with its index into items. Tapping a tile flips that item's selected flag and
 * its highlight, then recounts the selections to drive updateDoneButton. Done in topic mode sends
 * the chosen values through FollowTopicTask, switches to guru mode and reloads; done in guru mode
 * sends them through FollowGuruTask, and the activity finishes once that call returns. Every
 * background call turns the swipe spinner on before it runs and off after it returns, through
 * setLoading.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message.GuruItem;
import app.chat.message.ListItem;
import app.chat.message.TopicItem;
import app.chat.message2.ServiceHelper;
import app.chat.ui.FollowRefreshRunnable;
import app.exception.ServiceException;
import app.helpers.AppUtils;
import app.image.cache.ConversationHelper;
import app.image.cache.ImageCache;
import app.journalism.parser.FollowItemsParser;
import j.b.JsonException;
import j.b.JsonObject;
import app.newscenter.service.NewsCenterBinder;
import app.newscenter.service.NewsCenterBinderContract;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.SelectionMarker;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;

import java.util.ArrayList;
import java.util.List;

public class FollowItemsActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, SelectionMarker {
    public enum FollowMode {
        FOLLOW_TOPIC,
        FOLLOW_GURU
    }

    /**
     * Handed to ImageCacheBuilder in onCreate as its second argument.
     */
    public String thumbnailMode = "thumbs";
    public SwipeRefreshLayout refreshLayout;
    public TextView titleView;
    public TextView skipButton;
    public Button doneButton;
    public ViewGroup flowContainer;
    /**
     * The list now on screen; tile tags are indexes into it, so it is replaced together with the
     * tiles (in onPostExecute and in the done branch), never on its own.
     */
    public List<ListItem> items;

    /**
     * Starts at topics; done in topic mode moves it to FOLLOW_GURU and nothing moves it back, so
     * getRequestType, the parser and the done branch all follow this one field.
     */
    public FollowMode followMode = FollowMode.FOLLOW_TOPIC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_item);

        titleView = findViewById(R.id.title1);
        skipButton = findViewById(R.id.button_skip);
        doneButton = findViewById(R.id.button_done);

        skipButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        refreshLayout = findViewById(R.id.swiperefreshLayout_follow_item);
        refreshLayout.setOnRefreshListener(this);

        flowContainer = findViewById(R.id.flow_container);

        ImageCache.ImageCacheBuilder builder = new ImageCache.ImageCacheBuilder(this, thumbnailMode);
        // The fraction is set on the builder before the builder is attached to the worker below.
        builder.setMemoryCacheFraction(0.25f);

        // Thumbnails are decoded at the thumbnail dimension, in pixels, for this screen density.
        int side = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ConversationHelper worker = new ConversationHelper(this, side);
        worker.setPlaceholderImage(R.drawable.image_default);
        worker.addImageCache(getSupportFragmentManager(), builder);
        worker.setCacheEnabled(true);

        // Starts empty so items is never null before the first load completes.
        items = new ArrayList<>();

        // The first load runs in FOLLOW_TOPIC mode.
        loadItems();
    }

    @Override
    public void onRefresh() {
        // A swipe re-requests the list for the current mode; a non-empty result replaces items and
        // tiles and resets the done button, so earlier selections are dropped.
        loadItems();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.followtopic_relative_layout:
                // The tile's index was stored under tag_position when it was inflated; items can
                // hold more entries than there are tiles, because items with empty text get none.
                int position = (Integer) v.getTag(R.string.tag_position);
                items.get(position).selected = !items.get(position).selected;

                // The view's selected state and the item's flag flip together, so the highlight
                // always matches the flag: white text when selected, grey when not.
                if (v.isSelected()) {
                    v.setSelected(false);
                    TextView tv = v.findViewById(R.id.followtopic_topic_name);
                    tv.setTextColor(Color.GRAY);
                } else {
                    v.setSelected(true);
                    TextView tv = v.findViewById(R.id.followtopic_topic_name);
                    tv.setTextColor(Color.WHITE);
                }

                // Recounts every item instead of keeping a running total; for example, three set
                // flags give a count of 3, which enables done.
                int count = 0;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).selected) {
                        count++;
                    }
                }

                updateDoneButton(count);
                break;
            case R.id.button_skip:
                finish();
                break;
            case R.id.button_done:
                // Selected values are joined with commas, with no leading comma: picks A then B
                // give "A", then "A,B".
                String ids = "";
                if (followMode == FollowMode.FOLLOW_TOPIC) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).selected) {
                            String id = ((TopicItem) items.get(i)).title;

                            if (ids.equals(""))
                                ids = id;
                            else
                                ids = AppUtils.concatTriple(ids, ",", id);
                        }
                    }

                    // The joined string travels under the key topic_name_string.
                    Bundle args = AppUtils.bundleString("topic_name_string", ids);
                    new FollowTopicTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The mode switches as soon as the follow task starts, not after it returns,
                    // so the guru list load runs on the thread pool alongside the follow request.
                    followMode = FollowMode.FOLLOW_GURU;
                    titleView.setText(R.string.follow_guru_title1);
                    // With a count of 0 and the mode now FOLLOW_GURU, the button shows the guru
                    // prompt and is disabled.
                    updateDoneButton(0);
                    // The topic items and their tiles are cleared before the guru list is
                    // requested.
                    items = new ArrayList<>();
                    flowContainer.removeAllViews();
                    loadItems();
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).selected) {
                            String id = ((GuruItem) items.get(i)).imageUrl;

                            if (ids.equals(""))
                                ids = id;
                            else
                                ids = AppUtils.concatTriple(ids, ",", id);
                        }
                    }

                    // Guru picks travel under guruProfileId; this task's onPostExecute closes the
                    // activity.
                    Bundle args = AppUtils.bundleString("guruProfileId", ids);
                    new FollowGuruTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                break;
        }
    }

    /**
     * Each call starts a new task; nothing cancels an earlier one, so when loads overlap, the last
     * one to finish sets items and the tiles.
     */
    public final void loadItems() {
        new LoadItemsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps followMode to a SyncType ordinal; the GET_TOPIC_LIST starting value only matters for a
     * mode that has no case.
     */
    public final int getRequestType() {
        int requestType = SyncAdapter.SyncType.GET_TOPIC_LIST.ordinal();
        switch (followMode) {
            case FOLLOW_TOPIC:
                requestType = SyncAdapter.SyncType.GET_TOPIC_LIST.ordinal();
                break;
            case FOLLOW_GURU:
                requestType = SyncAdapter.SyncType.GET_GURU_LIST.ordinal();
                break;
        }
        return requestType;
    }


    /**
     * Fetches and parses the list for the current mode in the background, then rebuilds the tiles
     * on the UI thread.
     */
    public class LoadItemsTask extends AsyncTask<Integer, Void, List<ListItem>> {
        @Override
        public List<ListItem> doInBackground(Integer... args) {
            try {
                NewsCenterBinder service = ServiceHelper.getService();
                int requestType = getRequestType();
                // The list request sends no argument bundle.
                ResponseType responseType = ((NewsCenterBinderContract) service).openSession(requestType, null, true);
                ServerResponse serverResponse = (ServerResponse) responseType;
                if (serverResponse.success) {
                    try {
                        JsonObject object = new JsonObject(serverResponse.resMessage);
                        FollowItemsParser parser = new FollowItemsParser(FollowItemsActivity.this, followMode);
                        return parser.parseItems(object);
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
                e.getMessage();
            }
            // Any exception or unsuccessful response ends here with null, which onPostExecute
            // treats like an empty list, leaving the current items and tiles untouched.
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setLoading(FollowItemsActivity.this, true);
        }

        @Override
        public void onPostExecute(List<ListItem> result) {
            super.onPostExecute(result);
            setLoading(FollowItemsActivity.this, false);
            if (result != null && result.size() > 0) {
                flowContainer.removeAllViews();
                items = result;
                updateDoneButton(0);
                String text = "";
                for (int i = 0; i < result.size(); i++) {
                    // Topic tiles show imageUrl, and guru tiles show title and subtitle joined by
                    // a space; that joined text always holds at least the space, so only a topic
                    // item can be left without a tile.
                    if (items.get(i).itemType == ListItem.ItemType.TOPIC_ITEM) {
                        TopicItem item = (TopicItem) result.get(i);
                        text = item.imageUrl;
                    } else {
                        GuruItem item = (GuruItem) result.get(i);
                        text = item.title + " " + item.subtitle;
                    }

                    if (!text.isEmpty()) {
                        View view = LayoutInflater.from(FollowItemsActivity.this).inflate(R.layout.follow_topic_item, flowContainer, false);

                        RelativeLayout rl = view.findViewById(R.id.followtopic_relative_layout);
                        TextView topicName = view.findViewById(R.id.followtopic_topic_name);
                        topicName.setText(text);

                        rl.setOnClickListener(FollowItemsActivity.this);
                        // The tag holds i, the index into result, not the tile count, so tile
                        // positions stay correct when items are skipped.
                        rl.setTag(R.string.tag_position, i);
                        flowContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }
    }

    /**
     * Sends the selected guru values and closes the activity when the call returns.
     */
    public class FollowGuruTask extends AsyncTask<Void, Void, ServerResponse> {
        public Bundle args;

        public FollowGuruTask(Bundle args) {
            this.args = args;
        }

        @Override
        public ServerResponse doInBackground(Void... params) {
            try {
                NewsCenterBinder sapiClient = ServiceHelper.getService();
                return (ServerResponse) ((NewsCenterBinderContract) sapiClient).openSession(SyncAdapter.SyncType.FOLLOW_GURUS.ordinal(), args, true);
            } catch (ServiceException | RemoteException e) {
                e.printStackTrace();
                // Failures return null, which onPostExecute accepts.
                return null;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setLoading(FollowItemsActivity.this, true);
        }

        @Override
        public void onPostExecute(ServerResponse result) {
            setLoading(FollowItemsActivity.this, false);
            if (FollowItemsActivity.this != null) {
                super.onPostExecute(result);
                if (result != null) {
                    boolean success = result.success;
                }
                // Finishes whether or not the response was a success.
                finish();
            }
        }
    }

    /**
     * Sends the selected topics in the background; apart from the spinner, its result leaves the
     * screen unchanged.
     */
    public class FollowTopicTask extends AsyncTask<Void, Void, ResponseType> {
        public Bundle args;

        public FollowTopicTask(Bundle args) {
            this.args = args;
        }

        @Override
        public ResponseType doInBackground(Void... params) {
            try {
                NewsCenterBinder sapiClient = ServiceHelper.getService();
                return ((NewsCenterBinderContract) sapiClient).openSession(SyncAdapter.SyncType.FOLLOW_TOPICS.ordinal(), args, true);
            } catch (RemoteException | ServiceException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPreExecute() {
            setLoading(FollowItemsActivity.this, true);
        }

        @Override
        public void onPostExecute(ResponseType result) {
            setLoading(FollowItemsActivity.this, false);
            if (FollowItemsActivity.this != null) {
                super.onPostExecute(result);

                if (result != null) {
                    ServerResponse serverResponse = (ServerResponse) result;
                    if (serverResponse.success) {
                        String message = serverResponse.resMessage;
                    }
                }
            }
        }
    }

    /**
     * Sets the button's text, colours and enabled state from the number of selected items; the
     * text for zero depends on followMode.
     */
    public void updateDoneButton(int selectedCount) {
        boolean enableDoneButton = false;
        String btnDoneText = "";

        // The done button only becomes active from three selections on
        switch (selectedCount) {
            case 0:
                if (followMode == FollowMode.FOLLOW_GURU) {
                    btnDoneText = getString(R.string.pick_guru_button_title);
                } else {
                    btnDoneText = getString(R.string.pick_topic_button_title);
                }
                break;
            case 1:
                btnDoneText = getString(R.string.pick_1_button_title);
                break;
            case 2:
                btnDoneText = getString(R.string.pick_2_button_title);
                break;
            // Catches 3 and every higher count: 2 gives pick_2 text on a disabled grey button,
            // while 4 gives done text on an enabled red one.
            default:
                enableDoneButton = true;
                btnDoneText = getString(R.string.done_button_title);
                break;
        }

        if (enableDoneButton) {
            doneButton.setBackgroundColor(Color.parseColor("#FFFF0000"));
            doneButton.setTextColor(Color.WHITE);
            doneButton.setEnabled(true);
        } else {
            doneButton.setBackgroundColor(Color.GRAY);
            doneButton.setTextColor(Color.BLACK);
            doneButton.setEnabled(false);
        }

        doneButton.setText(btnDoneText);
    }

    /**
     * Posts to the refresh layout so the work runs on that view's UI thread; it does nothing while
     * refreshLayout is still null, before onCreate has assigned it.
     */
    public static void setLoading(FollowItemsActivity instance, boolean loading) {
        if (instance.refreshLayout != null) {
            instance.refreshLayout.post(new FollowRefreshRunnable(instance, loading));
        }
    }
}
