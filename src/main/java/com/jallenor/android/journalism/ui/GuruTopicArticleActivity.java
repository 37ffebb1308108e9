/*
 * Shows a guru's feed, or one of that guru's topics, through a GuruTopicFragment in
 * gurutopic_frame. launch copies the guru id, name, location and image URL from the caller's
 * bundle into the intent, plus the topic id when a topic is present; onCreate reads them back and
 * passes them on as fragment arguments. The toolbar shows "#" plus the topic id in topic mode, or
 * the guru name otherwise. Choosing a topic in the feed resets the fragment's adapter data to that
 * topic and refreshes it, and choosing an article opens it in WebviewActivity.
 */
package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.chat.ui.GuruTopicFragment;
import app.ui.adapter.GuruFeedAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;

public class GuruTopicArticleActivity extends AppCompatActivity implements GuruFeedAdapter.ReadSelectionListener {
    public GuruTopicFragment topicFragment;
    public boolean topicPresent;
    public String topicId;
    public String guruId;
    public String guruName;
    public String guruImageUrl;
    public String guruLocation;
    public Toolbar toolbar;

    /**
     * Every key read here must be present in extras, because toString is called on each value;
     * TopicId is read only when isTopicPresent is true.
     */
    public static void launch(Activity context, Bundle extras, boolean isTopicPresent) {
        Intent intent = new Intent(context, GuruTopicArticleActivity.class);
        intent.putExtra("GuruId", extras.get("GuruId").toString());
        intent.putExtra("GuruName", extras.get("GuruName").toString());
        intent.putExtra("GuruLocation", extras.get("GuruLocation").toString());
        intent.putExtra("GuruImageUrl", extras.get("GuruImageUrl").toString());
        if (isTopicPresent)

            intent.putExtra("TopicId", extras.get("TopicId").toString());
        intent.putExtra("IsTopicPresent", isTopicPresent);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gurutopic_activity);

        guruId = getIntent().getStringExtra("GuruId");
        guruName = getIntent().getStringExtra("GuruName");
        guruImageUrl = getIntent().getStringExtra("GuruImageUrl");
        guruLocation = getIntent().getStringExtra("GuruLocation");
        topicPresent = getIntent().getBooleanExtra("IsTopicPresent", false);
        // topicId stays null when no topic is present, and no TopicId argument is passed on.
        if (topicPresent)
            topicId = getIntent().getStringExtra("TopicId");

        toolbar = findViewById(R.id.guru_toolbar);
        if (topicPresent)
        {
            toolbar.setTitle(AppUtils.newBuilderWith("#").append(topicId).toString());
        }
        else
            toolbar.setTitle(guruName);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        topicFragment = new GuruTopicFragment();
        Bundle args = new Bundle();
        args.putString("GuruId", guruId);
        if (topicPresent)
            args.putString("TopicId", topicId);
        args.putString("GuruName", guruName);
        args.putString("GuruLocation", guruLocation);
        args.putString("GuruImageUrl", guruImageUrl);
        args.putBoolean("IsTopicPresent", topicPresent);
        topicFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.gurutopic_frame, topicFragment);
        ft.commit();
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Only runs from Lollipop on, the level at which setStatusBarColor becomes available.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.status_background_gurus));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onTopicSelected(String topic) {
        toolbar.setTitle("#" + topic);
        GuruTopicFragment fragment = this.topicFragment;
        fragment.articleAdapter.data.setSubtitle(topic);
        fragment.articleAdapter.data.setEnabled(true);
        fragment.articleAdapter.data.topics.clear();
        fragment.articleAdapter.data.subcategories.clear();
        fragment.articleAdapter.onTabChanged("STORIES");
        fragment.onRefresh();

    }

    @Override
    public void onArticleSelected(String title, String url) {
        BloggerHome bloggerHome = new BloggerHome();
        bloggerHome.setUrl(url);
        bloggerHome.setTitle(title);
        // setOrder receives the id of the gurus toolbar colour resource.
        bloggerHome.setOrder(R.color.toolbar_background_gurus);
        WebviewActivity.launch(bloggerHome, this, false);
    }
}
