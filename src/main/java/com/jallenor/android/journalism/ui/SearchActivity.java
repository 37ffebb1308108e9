/*
 * Shows search results for a hashtag or title. start builds the launching intent, and onCreate
 * sets the toolbar title, then passes the same "Hashtag" and "blogger_api_type" values to a
 * SearchFragment placed in search_frame.
 */
package com.jallenor.android.journalism.ui;

import app.helpers.AppUtils;
import app.chat.ui.SearchFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallenor.android.enterprisechat.R;

public class SearchActivity extends AppCompatActivity {

    public SearchFragment fragment;
    public Toolbar toolbar;

    /**
     * Copies "Hashtag" and forwards "blogger_api_type" only when it is 1054. Any other type,
     * including 0 from getInt when the key is missing, is dropped, so onCreate later falls back to
     * its default 1051.
     */
    public static void start(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("Hashtag", args.getString("Hashtag"));

        // only the tag result type is passed on
        if (args.getInt("blogger_api_type") == 1054) {
            intent.putExtra("blogger_api_type", args.getInt("blogger_api_type"));
        }
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // finish after super closes the activity even when the default back handling only pops a
        // fragment.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        String title = getIntent().getStringExtra("Hashtag");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Type 1054 prefixes the title with '#'; any other value, including the 1051 default,
        // shows the title as it is.
        int bloggerTagType = getIntent().getIntExtra("blogger_api_type",
                1051);

        if (bloggerTagType == 1054) {
            this.toolbar.setTitle("#" + title);
        } else {
            toolbar.setTitle(title);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragment = new SearchFragment();

        // The fragment receives the same title and type, again with 1051 as the default.
        Bundle args = AppUtils.bundleString("Hashtag", title);
        args.putInt("blogger_api_type", getIntent().getIntExtra("blogger_api_type",
                1051));

        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, fragment).commit();
        final int Sdk_int = Build.VERSION.SDK_INT;
        if (Sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status_background));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
