/*
 * Shows a swipeable pager of story details from BloggerHomeProvider. The rows are chosen by the
 * selection, arguments and sort order carried in the intent. Each time a page is selected, the
 * same query runs again and that row's url is used to copy the story into ReadStoriesProvider.
 * When the activity opens, it first deletes apiType 999 rows harvested before the start of today.
 * It then marks the story named by the "article_id" extra as read. Backing out of a screen opened
 * from a notification launches BloggerActivity.
 */
package com.jallenor.android.journalism.ui;

import app.ui.adapter.FragmentClassPagerAdapter;
import app.chat.ui.DetailsFragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ReadStoriesProvider;

public class DetailsActivity extends AppCompatActivity
{

    /**
     * Set from the "notif" extra. When true, onBackPressed opens BloggerActivity.
     */
    public boolean fromNotification = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        fromNotification = getIntent().getBooleanExtra("notif",false);

        // clusterimageharvesttime is stored in milliseconds, so it is divided by 1000 before
        // SQLite reads it as unix seconds. Only apiType 999 rows older than local midnight are
        // removed, before the pager query runs.
        getContentResolver().delete(BloggerHomeProvider.CONTENT_URI,"datetime(clusterimageharvesttime/1000, 'unixepoch', 'localtime') < datetime('now','start of day') AND apiType == 999 ",null);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getIntent().getStringExtra("title"));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives the same projection and query used later by onPageSelected, so page
        // positions match cursor rows.
        pager.setAdapter(new FragmentClassPagerAdapter<DetailsFragment>(getSupportFragmentManager(),DetailsFragment.class, getProjection(false), queryStories()));

        // The listener is added after this call, so the starting page does not fire
        // onPageSelected. It is marked read explicitly at the end of onCreate.
        pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each selection runs a fresh query and closes it afterwards. It relies on the
                // same intent selection and sort order to land on the row at this position.
                Cursor c = getActivityCursor(DetailsActivity.this, true);
                if (c != null) {
                    if (c.moveToPosition(position)) {
                        markStoryAsRead(c.getString(c.getColumnIndex("url")));
                    }
                    c.close();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        String articleId = getIntent().getStringExtra("article_id");
        int position = getIntent().getIntExtra("POSITION",0);

        // The "article_id" value is matched against the url column in markStoryAsRead.
        markStoryAsRead(articleId);
    }

    /*

    marks story read
     */
    public final void markStoryAsRead(String articleId){

        // Copies the BloggerHomeProvider row whose url equals the argument into
        // ReadStoriesProvider. The update-then-insert makes repeated calls keep one row per url.
        // If no source row matches, nothing is written.
        String storyID = articleId;
        String[] selArgs = new String[1];
        selArgs[0] = storyID;

        // A null projection returns every column, which the copy below needs, because articleid
        // and author are not in getProjection(false).
        final Cursor cursor = getContentResolver().query(BloggerHomeProvider.CONTENT_URI, null, "url=?", selArgs, null);
        if(cursor!=null){

            if (cursor.moveToNext()) {


                ContentValues values = new ContentValues();

                values.put("articleid", cursor.getString(cursor.getColumnIndex("articleid")));
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("url", cursor.getString(cursor.getColumnIndex("url")));

                values.put("description", cursor.getString(cursor.getColumnIndex("description")));

                values.put("imageurl", cursor.getString(cursor.getColumnIndex("imageurl")));

                values.put("mobiletitle", cursor.getString(cursor.getColumnIndex("mobiletitle")));

                // The source column clusterimageharvesttime is stored under the key "time" in the
                // read-stories values.
                values.put("time",cursor.getString(cursor.getColumnIndex("clusterimageharvesttime")));

                values.put("author",cursor.getString(cursor.getColumnIndex("author")));

                values.put("profile_id",cursor.getString(cursor.getColumnIndex("profile_id")));

                values.put("tags",cursor.getString(cursor.getColumnIndex("tags")));
                values.put("profile_name",cursor.getString(cursor.getColumnIndex("profile_name")));
                values.put("screen_name",cursor.getString(cursor.getColumnIndex("screen_name")));
                values.put("profile_image",cursor.getString(cursor.getColumnIndex("profile_image")));
                values.put("source",cursor.getString(cursor.getColumnIndex("source")));

                int c = getContentResolver().update(ReadStoriesProvider.CONTENT_URI, values, "url=?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("url")))});
                // Zero updated rows means the url has no read record yet, so a new one is
                // inserted.
                if(c == 0) {
                    getContentResolver().insert(ReadStoriesProvider.CONTENT_URI, values);
                }
            }
            cursor.close();
        }
    }

    public final Cursor queryStories() {
        String selection = getIntent().getStringExtra("selection");
        String[] selectionArgs = getIntent().getStringArrayExtra("selection_args");
        String sortOrder = getIntent().getStringExtra("sort_order");
        return getContentResolver().query(BloggerHomeProvider.CONTENT_URI, getProjection(false), selection, selectionArgs, sortOrder);
    }

    /**
     * With true, the method returns null, which ContentResolver treats as all columns. With false,
     * it returns the fixed column list the pager adapter reads.
     */
    public final String[] getProjection(boolean plusImageLoc) {
        if (plusImageLoc) {
            return null;
        }
        return new String[]{"url", "imageurl", "apiType", "title", "profile_image", "clusterimageharvesttime", "source",
                "description", "screen_name"};
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and BloggerActivity is then started so a user
        // arriving from a notification lands on that screen.
        super.onBackPressed();
        if(fromNotification){
            startActivity(new Intent(this, BloggerActivity.class));
        }
    }

    /**
     * The boolean argument does not affect the query. The call always runs activity.queryStories()
     * again, and the caller owns and must close the returned cursor.
     */
    public static Cursor getActivityCursor(DetailsActivity activity, boolean projectionWithImageLoc) {
        return activity.queryStories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
