/*
 * Checks that SettingsCache saves an int setting first as an insert and then as an update, each
 * reporting one changed row, and that a second instance reads the saved value back.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
        assertEquals("first save inserts", 1, writer.setInt("max_drawer_open_count", 3));
        assertEquals("second save updates the same row", 1, writer.setInt("max_drawer_open_count", 5));

        // A new instance on the same application still reads 5, so the value comes from storage
        // rather than from the writer's memory; a key never saved returns the default passed in.
        SettingsCache reader = new SettingsCache(app);
        assertEquals(5, reader.getInt("max_drawer_open_count", 0));
        assertEquals("missing key gives the default", 7, reader.getInt("no_such_key", 7));
    }
}
