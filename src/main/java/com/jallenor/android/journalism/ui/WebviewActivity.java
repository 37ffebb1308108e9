/*
 * Shows story web pages in a WebUIFragment, either one page inside web_frame or a swipeable list
 * of pages in a ViewPager, with floating share and comment buttons. The static launch methods put
 * the URL, title and description (and optionally a list, a topic or an api type) into the Intent
 * and set the static toolbarColor before starting the activity, and onCreate reads them back. When
 * a list is present, onCreate builds one pager fragment per story, and the page listener keeps
 * currentPosition, currentFragment and the button tags pointing at the visible page. The button
 * tags carry the current story, which onClick reads to open ShareActivity or the topic chat. The
 * back key and result code 201 act on the fragment chosen by those same shared fields.
 */
package com.jallenor.android.journalism.ui;

import app.journalism.util.JournalUtils;
import app.nav.NavMenuHelper;
import app.chat.message2.ChatNotifier;
import app.ui.adapter.WebPagerAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.androidlib.ui.FAB.ButtonFloat;
import com.github.mrengineer13.snackbar.SnackBar;

import java.util.ArrayList;

public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {

    public Toolbar toolbar;

    /**
     * Static, so a launch method sets it before the activity exists and the value carries over to
     * later instances; it holds a color resource ID, not a color value, and onCreate replaces 0
     * with the default and maps it to a status bar color.
     */
    public static int toolbarColor;
    public WebUIFragment currentFragment;
    public ButtonFloat shareButton,commentButton;
    public String url;
    public ArrayList<BloggerHome> bloggerHomes;
    /**
     * Index into both bloggerHomes and pagerAdapter.fragments; only onCreate and onPageSelected
     * change it, and onKeyDown and onActivityResult read it to find the visible fragment.
     */
    public Integer currentPosition = 0;
    public WebPagerAdapter pagerAdapter;
    public int apiType;
    public SnackBar.Builder alertBuilder;

    /**
     * The extra keys "URL", "title" and "desp" must match what onCreate reads; no "topic" extra is
     * put on this intent, so onCreate gets null tags and hides the comment button. With
     * isShareCallback, ShareActivity is started right after, so it opens on top of the web view,
     * and all chat notifications are cancelled.
     */
    public static void launch(BloggerHome bloggerHome, Context context, boolean isShareCallback) {
        Intent intent = new Intent(context, WebviewActivity.class);
        toolbarColor = bloggerHome.getOrder();
        intent.putExtra("URL", bloggerHome.getUrl());
        intent.putExtra("title", bloggerHome.getTitle());
        intent.putExtra("desp", bloggerHome.getDescription());
        context.startActivity(intent);
        if (isShareCallback) {
            Intent intent2 = new Intent(context, ShareActivity.class);
            intent2.putExtra("urlToShorten", bloggerHome.getUrl());
            intent2.putExtra("title", bloggerHome.getTitle());
            intent2.putExtra("viewID", R.id.share);
            intent2.putExtra("desc", bloggerHome.getDescription());
            intent2.putExtra("topic", bloggerHome.getTags());
            context.startActivity(intent2);
            ChatNotifier.chatNotifier.cancelAllNotifications(context);
        }
    }

    /**
     * Same as launch, but the parcelable list makes onCreate take the pager path, opening at the
     * entry whose trimmed URL matches this story's URL.
     */
    public static void launchWithList(BloggerHome bloggerHome, Context context, boolean isShareCallback, ArrayList<BloggerHome> bloggerHomes) {
        Intent intent = new Intent(context, WebviewActivity.class);
        toolbarColor = bloggerHome.getOrder();
        intent.putExtra("URL", bloggerHome.getUrl());
        intent.putExtra("title", bloggerHome.getTitle());
        intent.putExtra("desp", bloggerHome.getDescription());
        intent.putParcelableArrayListExtra("listObject", bloggerHomes);
        context.startActivity(intent);
        if (isShareCallback) {
            Intent intent2 = new Intent(context, ShareActivity.class);
            intent2.putExtra("urlToShorten", bloggerHome.getUrl());
            intent2.putExtra("title", bloggerHome.getTitle());
            intent2.putExtra("viewID", R.id.share);
            intent2.putExtra("desc", bloggerHome.getDescription());
            intent2.putExtra("topic", bloggerHome.getTags());
            context.startActivity(intent2);
            ChatNotifier.chatNotifier.cancelAllNotifications(context);
        }
    }

    /**
     * The "iApiType" extra set to 3000 makes onCreate load the page list from the content
     * provider; unlike launch, this also passes "topic", so the comment button can appear.
     */
    public static void launchWithApiType(BloggerHome bloggerHome, Context context, boolean isShareCallback, int apiType) {
        Intent intent = new Intent(context, WebviewActivity.class);
        toolbarColor = bloggerHome.getOrder();
        intent.putExtra("URL", bloggerHome.getUrl());
        intent.putExtra("title", bloggerHome.getTitle());
        intent.putExtra("desp", bloggerHome.getDescription());
        intent.putExtra("iApiType", apiType);
        intent.putExtra("topic", bloggerHome.getTags());
        context.startActivity(intent);
        if (isShareCallback) {
            Intent intent2 = new Intent(context, ShareActivity.class);
            intent2.putExtra("urlToShorten", bloggerHome.getUrl());
            intent2.putExtra("title", bloggerHome.getTitle());
            intent2.putExtra("viewID", R.id.share);
            intent2.putExtra("desc", bloggerHome.getDescription());
            intent2.putExtra("topic", bloggerHome.getTags());
            context.startActivity(intent2);
            ChatNotifier.chatNotifier.cancelAllNotifications(context);
        }
    }

    /**
     * The parameter shadows the url field; "%26" is turned back into "&" before building the ids,
     * so "Gold%26Silver" gives cid "topic.gold&silver" and convname "Gold&Silver", keeping the
     * original case only in the name.
     */
    public void openChat(String url){
        Log.d("weburl", url);


        url = url.replace("%26","&");
        Bundle bundle = new Bundle();
        bundle.putString("cid", "topic." + url.toLowerCase());
        bundle.putString("convname", "" + url);
        bundle.putInt("admin", 1);
        bundle.putInt("write", 1);

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Posts the work to the UI thread, so callers on other threads can use it; guruProfileId must
     * be a decimal integer string, since it is parsed for "guru_id" and also passed unchanged as
     * "guruProfileId".
     */
    public void openGuruProfile(final String guruName, final String guruProfileId){
        Log.d("callGuru","webActivity inside: " + guruName + " | " + guruProfileId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("user_info", true);
                bundle.putInt("guru_id", Integer.parseInt(guruProfileId));
                bundle.putString("guruProfileId", guruProfileId);
                bundle.putString("guru_name", guruName);
                Intent intent = new Intent(WebviewActivity.this, GuruActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void showLoginAlert() {
        Log.d("URL", "inside openSnackBar");

        // The snackbar is built on the UI thread; its duration is 5 * 1000 = 5000 ms, which fits
        // the short cast (max 32767), and its action starts the login activity with request code
        // 1000.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertBuilder = new SnackBar.Builder(WebviewActivity.this);
                alertBuilder.withMessage("Login for conversation")
                        .withDuration((short)(5 * 1000))
                        .withActionMessageId(R.string.login_button_label)
                        .withStyle(SnackBar.Style.ALERT)
                        .withOnClickListener(new SnackBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick(Parcelable param) {
                                NavMenuHelper.getInstance().startLoginActivity(WebviewActivity.this, 1000, null);
                            }
                        })
                .show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 201){
            if(bloggerHomes != null){
                // In pager mode the existing fragment at currentPosition reloads in place, whereas
                // single mode below swaps in a new fragment.
                WebUIFragment webUIFragment =  (WebUIFragment) pagerAdapter.fragments.get(currentPosition);
                String storyPlusUrl = "" + "" + bloggerHomes.get(currentPosition).getUrl() + "" + "#storyplus";
                webUIFragment.webView.loadUrl(JournalUtils.normalizeUrl(storyPlusUrl));
            }else{
                currentFragment = new WebUIFragment(WebviewActivity.this, url + "#storyplus", false);
                getSupportFragmentManager().beginTransaction().replace(R.id.web_frame, currentFragment).commit();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.web_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // 0 means no launch method set a color in this process, for example on a deep link, so the
        // default toolbar color is used.
        if (toolbarColor == 0) {
            toolbarColor = R.color.toolbar_background;
        }
        toolbar.setBackgroundColor(getResources().getColor(toolbarColor));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        shareButton = (ButtonFloat) findViewById(R.id.share);
        commentButton = (ButtonFloat) findViewById(R.id.comment);

        bloggerHomes = getIntent().getParcelableArrayListExtra("listObject");
        apiType = getIntent().getIntExtra("iApiType", 0);
        // Api type 3000 discards any list from the extras and loads every provider row whose
        // apiType contains "3000" as a substring, newest clusterimageharvesttime first; no rows
        // still leaves an empty, non-null list, so the pager path runs with no pages.
        if (apiType == 3000) {
            /** Get bloggerhome items from db */
            String[] projection = {"_id", "apiType", "author", "title", "clusterimageharvesttime", "tags", "source", "imageurl",
                    "url", "description", "savedstate", "conv_type", "conv_sender", "conv_sender_prc", "conv_message",
                    "conv_message_id", "conv_message_time", "profile_id", "profile_name", "profile_image"};
            Cursor cr = getContentResolver().query(BloggerHomeProvider.CONTENT_URI, projection, "apiType LIKE ?", new String[]{"%" + apiType + "%"}, "clusterimageharvesttime DESC");
            bloggerHomes = new ArrayList<>();
            if (cr != null && cr.moveToFirst()) {
                do {
                    BloggerHome bloggerHome = new BloggerHome(cr);
                    bloggerHomes.add(bloggerHome);
                } while (cr.moveToNext());
            }
            Log.d("webVT", "" + bloggerHomes.size());
        }

        FrameLayout webFrame = (FrameLayout) findViewById(R.id.web_frame);;
        BloggerHome deepLinkedContent = new BloggerHome();
        /** If a deep link came */
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            url = getIntent().getData().toString();
            deepLinkedContent.setUrl(url);
            deepLinkedContent.setTitle("");
            deepLinkedContent.setDescription("");
        } else {
            url = getIntent().getStringExtra("URL");
            deepLinkedContent.setUrl(url);
            deepLinkedContent.setTitle(getIntent().getStringExtra("title"));
            deepLinkedContent.setDescription(getIntent().getStringExtra("desp"));
            deepLinkedContent.setTags(getIntent().getStringExtra("topic"));
        }

        // The share button always carries the story; the comment button gets the story and a
        // listener only when tags are non-empty.
        shareButton.setTag(deepLinkedContent);
        if(deepLinkedContent.getTags() != null && !deepLinkedContent.getTags().equals("")){
            commentButton.setTag(deepLinkedContent);
            commentButton.setOnClickListener(this);
        }else{
            commentButton.setVisibility(View.GONE);
        }

        if(bloggerHomes != null){
            /**
             * Create adjacent list for alternate links
             */
            pagerAdapter = new WebPagerAdapter(this, getSupportFragmentManager());
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setVisibility(View.VISIBLE);
            webFrame.setVisibility(View.GONE);
            int pos = 0;
            for (BloggerHome bh : bloggerHomes) {
                Log.d("BloggerHome", bh.getTitle() + " | " + bh.getUrl());
                // Compares trimmed URLs against the "URL" extra; with no match currentPosition
                // stays 0, and with several matches the last one wins.
                if (bh.getUrl().trim().equals(getIntent().getStringExtra("URL").trim()))
                    currentPosition = pos;
                pagerAdapter.addFragment(bh.getUrl(), pos);
                pos++;
            }

            viewPager.setAdapter(pagerAdapter);
            // currentFragment is set from the adapter before the pager shows the page, and the
            // first title comes from the extra rather than from the page.
            currentFragment = (WebUIFragment) pagerAdapter.getItem(currentPosition);
            viewPager.setCurrentItem(currentPosition);
            toolbar.setTitle(getIntent().getStringExtra("title"));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the shared fields in step with the visible page so onClick, onKeyDown
                    // and onActivityResult act on it; a fresh BloggerHome copying four fields
                    // becomes the button tag.
                    currentPosition = position;
                    currentFragment = (WebUIFragment) pagerAdapter.getItem(position);
                    if (currentFragment != null) {
                        toolbar.setTitle(currentFragment.getPageTitle());
                        BloggerHome deepLinkedContent = new BloggerHome();
                        deepLinkedContent.setUrl(bloggerHomes.get(position).getUrl());
                        deepLinkedContent.setTitle(bloggerHomes.get(position).getTitle());
                        deepLinkedContent.setDescription(bloggerHomes.get(position).getDescription());
                        deepLinkedContent.setTags(bloggerHomes.get(position).getTags());
                        shareButton.setTag(deepLinkedContent);
                        if(deepLinkedContent.getTags() != null && !deepLinkedContent.getTags().equals("")){
                            // Unlike onCreate, this branch can make the comment button visible
                            // again when the newly selected story has tags.
                            commentButton.setVisibility(View.VISIBLE);
                            commentButton.setTag(deepLinkedContent);
                        }else{
                            commentButton.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // Single-page mode: one fragment fills web_frame, and bloggerHomes stays null, which
            // onKeyDown and onActivityResult use to pick this mode.
            currentFragment = new WebUIFragment(WebviewActivity.this, url, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.web_frame, currentFragment).commit();
        }

        shareButton.setOnClickListener(this);

        /**
         * Hide share button on the login page.
         */
        if(url != null && url.indexOf(getString(R.string.host_login_page)) >= 0){
            shareButton.setVisibility(View.GONE);
        }
        /**
         * To change the status bar color.
         */
        int currentApiVersion = Build.VERSION.SDK_INT;

        // Both window flags are needed for setStatusBarColor to take effect; each themed toolbar
        // color maps to its matching status color, and any other value, including the default
        // toolbar_background, keeps status_background.
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarCol = R.color.status_background;
            switch (toolbarColor) {
                case R.color.toolbar_background_money_wiz:
                    statusBarCol = R.color.status_background_money_wiz;
                    break;
                case R.color.toolbar_background_my_stories:
                    statusBarCol = R.color.status_background_my_stories;
                    break;
                case R.color.toolbar_background_following:
                    statusBarCol = R.color.status_background_following;
                    break;
                case R.color.toolbar_background_gurus:
                    statusBarCol = R.color.status_background_gurus;
                    break;
                case R.color.toolbar_background_recap:
                    statusBarCol = R.color.status_background_recap;
                    break;

                case R.color.toolbar_conversations:
                    statusBarCol = R.color.status_conversations;
                    break;
            }
            window.setStatusBarColor(getResources().getColor(statusBarCol));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share: { 
                Intent intent = new Intent(this, ShareActivity.class);
                BloggerHome bloggerHome = (BloggerHome) shareButton.getTag();
                // When the page title is "No Connection" (any case), the stored story URL and
                // title are shared; otherwise the web view's current URL and page title are, which
                // may differ after in-page navigation. Both strip "&ver=", and description and
                // topic always come from the tag.
                if (currentFragment.getPageTitle().equalsIgnoreCase("No Connection")) {
                    intent.putExtra("urlToShorten", stripVersion(bloggerHome.getUrl()));
                    intent.putExtra("title", bloggerHome.getTitle());
                    intent.putExtra("viewID", v.getId());
                    intent.putExtra("desc", bloggerHome.getDescription());
                    intent.putExtra("topic", bloggerHome.getTags());
                } else {
                    intent.putExtra("urlToShorten", stripVersion(currentFragment.webView.getUrl()));
                    intent.putExtra("title", currentFragment.getPageTitle());
                    intent.putExtra("viewID", v.getId());
                    intent.putExtra("desc", bloggerHome.getDescription());
                    intent.putExtra("topic", bloggerHome.getTags());
                }
                startActivity(intent);
            }
            break;
            case R.id.comment: {
                BloggerHome bloggerHome = (BloggerHome) commentButton.getTag();
                // The story's tags are used as the chat topic, so nothing opens when they are
                // empty.
                if(bloggerHome != null && !bloggerHome.getTags().equals("")){
                    openChat(bloggerHome.getTags());
                }
            }
        }
    }

    // Drops the "&ver=" parameter and its value, keeping the other parameters and any anchor.
    public final String stripVersion(String url) {
        String mainUrl, anchor = null;
        int versionLoc;

        // Worked example: "a?x=1&ver=5&y=2#top" splits into "a?x=1&ver=5&y=2" and "top", and the
        // result is "a?x=1&y=2#top"; only the first "&ver=" is removed, and a leading "?ver=" is
        // not matched.
        if (url.indexOf("#") != -1) {
            String[] urls = url.split("#");
            mainUrl = urls[0];
            anchor = urls[1];
        } else mainUrl = url;

        versionLoc = mainUrl.indexOf("&ver=");

        if (anchor == null)
            return versionLoc > -1 ? mainUrl.replaceFirst("&ver=[^&]*", "") : mainUrl;
        else {
            return versionLoc > -1 ? mainUrl.replaceFirst("&ver=[^&]*", "") + "#" + anchor : mainUrl + "#" + anchor;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On the login page, Up returns to BloggerActivity with FLAG_ACTIVITY_CLEAR_TOP
                // instead of going back.
                if(url != null && url.indexOf(getString(R.string.host_login_page)) >= 0){
                    Intent intent = new Intent(WebviewActivity.this, BloggerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;
                }

                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view's own history and consumes the key; only when the page
        // cannot go back, or for other keys, does the default handling run. Pager mode finds the
        // fragment through currentPosition.
        if(bloggerHomes == null){
            if ((keyCode == KeyEvent.KEYCODE_BACK) && currentFragment.canGoBack()) {
                if (currentFragment.webView != null) {
                    currentFragment.webView.goBack();
                }
                return true;
            }
        }else{
            WebUIFragment webUIFragment = (WebUIFragment) pagerAdapter.fragments.get(currentPosition);
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webUIFragment.canGoBack()){
                if (webUIFragment.webView != null){
                    webUIFragment.webView.goBack();
                }
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; nothing is rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
}
