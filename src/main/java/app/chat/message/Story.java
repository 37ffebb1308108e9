/*
 * Maps one story row between a database cursor and plain fields, and stores lists of stories
 * through the story content provider. saveStories deletes at the provider URI first, then looks up
 * each story by its profile id, inserts it when no row is found, and counts the inserts.
 */
package app.chat.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.jallenor.android.journalism.provider.StoryProvider;

import java.util.List;

/**
 * Story row stored through StoryProvider
 */
public class Story {

    public String profileId;
    public String headline;
    public String imageUrl;
    public String liveUrl;
    public String abstractReport;
    public long updateTime;

    /**
     * Constructor to take in values from database
     *
     * @param cursor Cursor
     */
    public Story(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must carry all six columns; values come from its current row.
        profileId = cursor.getString(cursor.getColumnIndexOrThrow("profile_id"));
        headline = cursor.getString(cursor.getColumnIndexOrThrow("mobile_headline"));
        liveUrl = cursor.getString(cursor.getColumnIndexOrThrow("live_url"));

        abstractReport = cursor.getString(cursor.getColumnIndexOrThrow("abstract_report"));
        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
        updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("utime"));
    }

    /**
     * Static method, saves the stories to database
     *
     * @param context - context
     * @param stories - List<Story>
     * @return count - count of newly inserted stories
     */
    public static int saveStories(Context context, List<Story> stories) {

        int newStories = 0;
        // The delete runs with no selection and only for a non-empty list, before any lookup; an
        // empty list touches nothing and returns 0.
        if (stories.size() > 0) {
            context.getContentResolver().delete(StoryProvider.CONTENT_URI, null, null);
        }

        for (Story story : stories) {
            Cursor cursor = null;
            boolean isNew = false;
            String newsId = story.profileId;
            Story model = null;
            // A null or empty profile id skips the lookup, so model stays null and the story is
            // always inserted.
            if (newsId != null && newsId.length() != 0) {
                cursor = context.getContentResolver().query(StoryProvider.CONTENT_URI,
                        null,
                        "_id=?",
                        new String[]{
                                newsId
                        },
                        null);
                if (cursor != null) {
                    // Only the first matching row is read, and the cursor is closed whether or not
                    // a row was found.
                    if (cursor.moveToNext()) {
                        try {
                            // A SQLException while reading leaves model null, so the story is then
                            // inserted as new.
                            model = new Story(cursor);
                        } catch (SQLException ignored) {
                        }
                    }
                    cursor.close();
                }
            }

            final ContentValues contentValues = new ContentValues();
            contentValues.put("profile_id", story.profileId);
            contentValues.put("mobile_headline", story.headline);
            contentValues.put("live_url", story.liveUrl);
            contentValues.put("image_url", story.imageUrl);
            contentValues.put("abstract_report", story.abstractReport);
            contentValues.put("utime", story.updateTime);

            if (model == null) {
                isNew = true;
            }

            // A story that matches a stored row is neither inserted nor updated, since
            // contentValues is used only for inserts; three stories with no match return 3.
            if (isNew) {
                context.getContentResolver().insert(StoryProvider.CONTENT_URI, contentValues);
            }

            newStories += isNew ? 1 : 0;
        }
        return newStories;
    }

    public Story() {

    }
}
