/*
 * Shows a list of topic articles for one guru, under a header with the guru's name, location and
 * image. onCreateView copies the arguments into a Category object. That same object is given to
 * the list adapter and, in LoadTopicTask, sent to the service and then passed with the response to
 * BlogTopicParser. A task runs when the activity is created and on every swipe refresh. Each run
 * turns the refresh spinner on before the request, then off afterwards, and attaches the adapter.
 */
package app.chat.ui;

import app.chat.message.Category;
import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.journalism.parser.BlogTopicParser;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.adapter.GuruFeedAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.GuruTopicArticleActivity;

import j.b.JsonException;
import j.b.JsonObject;

import app.image.cache.ImageCache;
import app.image.cache.ConversationHelper;

import java.util.ArrayList;

public class GuruTopicFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Returns without effect before onCreateView has set refreshLayout. The change is posted to
     * the layout, so it runs later on the UI thread: true posts a RefreshRunnable and false a
     * StopRefreshRunnable.
     */
    static public void setLoading(GuruTopicFragment guruTopicFragment, boolean state) {
        if (guruTopicFragment.refreshLayout == null)
            return;

        if (!state)
            guruTopicFragment.refreshLayout.post(new StopRefreshRunnable(guruTopicFragment));
        else
            guruTopicFragment.refreshLayout.post(new RefreshRunnable(guruTopicFragment));
    }

    public SwipeRefreshLayout refreshLayout;

    public GuruFeedAdapter articleAdapter;

    public ConversationHelper imageLoader;

    public Category guruInfo;
    public LinearLayout headerLayout;
    public RelativeLayout headerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The divider is removed and the header built in onCreateView is added here, before
        // LoadTopicTask's onPostExecute attaches the adapter.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        getListView().addHeaderView(headerLayout);

        new LoadTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created once per fragment instance; it is filled from arguments in onCreateView and
        // later passed to the topic parser.
        guruInfo = new Category();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each argument goes into a field of another name: title holds GuruId, imageUrl holds
        // GuruName, heading holds GuruLocation and url holds GuruImageUrl. TopicId is read only
        // when IsTopicPresent is true.
        guruInfo.title = getArguments().getString("GuruId", "");
        guruInfo.imageUrl = getArguments().getString("GuruName", "");
        guruInfo.heading = getArguments().getString("GuruLocation", "");
        guruInfo.url = getArguments().getString("GuruImageUrl", "");
        guruInfo.enabled = getArguments().getBoolean("IsTopicPresent", false);

        if (guruInfo.enabled)
            guruInfo.subtitle = getArguments().getString("TopicId", "");

        FragmentActivity a = getActivity();

        // Without an activity no loader is built and imageLoader stays null. The cache is named
        // "thumbs" with a 0.25 memory fraction, the loader is sized by the image_thumbnail_size
        // dimension, and fade-in is turned off.
        if (a != null) {
            ImageCache.ImageCacheBuilder cb = new ImageCache.ImageCacheBuilder(getActivity(), "thumbs");
            cb.setMemoryCacheFraction(0.25f);

            int size = getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);

            imageLoader = new ConversationHelper(a, size);
            imageLoader.setPlaceholderImage(R.drawable.image_default);
            imageLoader.addImageCache(((AppCompatActivity)a).getSupportFragmentManager(), cb);
            imageLoader.fadeInEnabled = false;

        } else {
            imageLoader = null;
        }

        View view = inflater.inflate(R.layout.guru_topic_main, container, false);

        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swiperefreshLayout_guru_master);
        refreshLayout.setOnRefreshListener(this);

        articleAdapter = new GuruFeedAdapter(getActivity(), imageLoader, R.layout.recent_read, new ArrayList<>(), guruInfo);
        // The host must be a GuruTopicArticleActivity, since it is cast to that type to receive
        // adapter events; onOptionsItemSelected relies on the same cast.
        articleAdapter.setListener((GuruTopicArticleActivity) getActivity());

        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);

        // headerLayout, not headerView, is the view that onActivityCreated adds to the list.
        headerView = (RelativeLayout) inflater.inflate(R.layout.guru_topic_header_layout, container, false);

        TextView name = (TextView) headerView.findViewById(R.id.guru_name);
        TextView loc = (TextView) headerView.findViewById(R.id.guru_location);
        ImageView guruImg = (ImageView) headerView.findViewById(R.id.guru_image);

        name.setText(guruInfo.imageUrl);

        // GuruLocation defaults to an empty string, so the location line is hidden when that
        // argument is missing or empty.
        if (!guruInfo.heading.equals("")) {
            loc.setText(guruInfo.heading);
        } else {
            loc.setVisibility(View.GONE);
        }

        imageLoader.loadImage(guruInfo.url, guruImg);

        headerLayout.addView(headerView);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            // The home button triggers the host activity's back handling.
            case android.R.id.home: {
                ((GuruTopicArticleActivity) getActivity()).onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new task on the shared thread pool; nothing stops runs from
        // overlapping.
        new LoadTopicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs the topic request on a pool thread and updates the shared guruInfo before onPostExecute
     * attaches the adapter on the UI thread.
     */
    public class LoadTopicTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            try {
                Bundle rpcData = new Bundle();

                // String.valueOf turns a null field into the text "null" instead of leaving the
                // key out.
                rpcData.putString("GuruId", String.valueOf(guruInfo.title));

                if (guruInfo.enabled)
                    rpcData.putString("TopicId", String.valueOf(guruInfo.subtitle));

                NewsCenterBinder binder = (NewsCenterBinder) ServiceHelper.getService();
                ServerResponse response = (ServerResponse) binder.openSession(
                        SyncAdapter.SyncType.GURU_TOPIC_HEADLINE.ordinal(), rpcData, true);

                // The payload is parsed only on success. If it cannot be parsed, JsonException is thrown and
                // only logged.
                if (response.success) {

                    try {
                        JsonObject json = new JsonObject(response.resMessage);

                        BlogTopicParser parser = new BlogTopicParser(getActivity());
                        parser.parseTopics(json, guruInfo);
                    } catch (JsonException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (RemoteException | ServiceException e) {
                // Service failures are only printed; the task still returns null, and
                // onPostExecute runs exactly as after a success.
                e.printStackTrace();
                e.getMessage();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is stopped and the adapter attached whatever the outcome, so a failed
            // request still leaves the list in place. Repeated refreshes set the same adapter
            // again.
            setLoading(GuruTopicFragment.this, false);
            setListAdapter(articleAdapter);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            setLoading(GuruTopicFragment.this, true);

        }

    }
}
