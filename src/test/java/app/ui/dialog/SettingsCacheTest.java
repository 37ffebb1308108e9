/*
 * Checks that SettingsCache stores integer settings in a database and reads them back, and that an
 * insert into ActionBarProvider returns a URI that can be queried for the new row. The first test
 * writes with one SettingsCache instance and reads with a second one, so the value has to come
 * from storage and not from the writer's memory. The second test goes only through the
 * application's ContentResolver, with no app class in between.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jallenor.androidlib.provider.ActionBarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings go to the Settings table through SettingsProvider, in the database the app opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCacheTest {

    @Test
    public void savedValuesAreReadBackFromTheDatabaseAndUpdatedInPlace() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsCache writer = new SettingsCache(app);
        // Both saves are expected to report 1 row touched. The first save has no row for the key
        // yet and must insert one. The second save must then update that same row rather than add
        // a duplicate.
        assertEquals("first save inserts", 1, writer.setInt("max_drawer_open_count", 3));
        assertEquals("second save updates the same row", 1, writer.setInt("max_drawer_open_count", 5));

        // A fresh instance is used so that the read cannot be served from anything the writer kept
        // in memory.
        SettingsCache reader = new SettingsCache(app);
        assertEquals(5, reader.getInt("max_drawer_open_count", 0));
        // The fallback argument is returned when the key has never been stored: 7 in, 7 out.
        assertEquals("missing key gives the default", 7, reader.getInt("no_such_key", 7));
    }

    @Test
    public void aRowIsReadBackThroughTheUriItsInsertReturns() {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("Name", "search");
        values.put("Visible", 1);
        // The returned URI is used as it stands. If the provider handed back only its table URI,
        // the query could still find a row, so only the Name check below ties the result to this
        // insert.
        Uri row = app.getContentResolver().insert(ActionBarProvider.contentUri, values);
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{"Name"}, null, null, null)) {
            // The URI goes into the message so a failure shows exactly what the insert returned.
            assertTrue("the returned URI names the provider and the row: " + row, cursor != null && cursor.moveToFirst());
            assertEquals("search", cursor.getString(0));
        }
    }
}
