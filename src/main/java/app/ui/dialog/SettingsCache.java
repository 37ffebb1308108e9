/*
 * Keeps settings as rows behind SettingsProvider.contentUri, each storing its value as text in a
 * Value column under a Key column, with one in-memory map per Java type in front of them. Getters
 * answer from their own type's map first and query the provider only on a miss, caching what they
 * parse. Setters write the map first and then persist the text form through saveValue. The five
 * maps are independent, so one key read through two typed getters is cached twice, and remove
 * clears the provider row but at most one map.
 */
package app.ui.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jallenor.androidlib.provider.SettingsProvider;

import java.util.HashMap;

public class SettingsCache {
    /**
     * May be null: the getters then skip the provider and return the default, while saveValue and
     * remove hit a NullPointerException that their catch blocks turn into -1 or a silent return.
     */
    public Context context;
    /**
     * Can hold a null that setString stored. Lookups test containsKey, so getString returns that
     * cached null instead of the default.
     */
    public HashMap<String, String> stringCache;
    public HashMap<String, Integer> intCache;
    public HashMap<String, Long> longCache;
    public HashMap<String, Float> floatCache;
    public HashMap<String, Boolean> booleanCache;

    public SettingsCache(Context context) {
        this.context = context;
        this.stringCache = new HashMap<>();
        this.intCache = new HashMap<>();
        this.longCache = new HashMap<>();
        this.floatCache = new HashMap<>();
        this.booleanCache = new HashMap<>();
    }

    /**
     * A hit in intCache returns without touching the provider. On a miss only the first matching
     * row is read. Text such as "1.5" or "5000000000" (too big for int) fails parsing, so the
     * default is returned and nothing is cached, and the next call queries again. A missing row
     * also leaves the default uncached.
     */
    public int getInt(String key, int defaultValue) {
        int value = defaultValue;
        if (intCache.containsKey(key)) {
            value = intCache.get(key);
        } else if (this.context != null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(SettingsProvider.contentUri, new String[] {"Value"},
                        "Key= ?", new String[] {key}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        value = Integer.parseInt(cursor.getString(0));
                        intCache.put(key, value);
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            } finally {
                // Closing in finally releases the cursor even when parsing throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }


    /**
     * The cache is updated before the write, so if saveValue returns -1, later getInt calls on
     * this instance still return the new value from memory.
     */
    public int setInt(String key, int value) {
        try {
            intCache.put(key, value);
            return saveValue(key, String.valueOf(value));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Upserts one row. If a row with this key exists, its _id is appended to the content URI and
     * that row is updated, returning the provider's update count; otherwise a new row is inserted
     * and 1 is returned whatever insert yields. A null or empty key, a null cursor or any
     * exception gives -1. No cache map is touched here, so the setters update their own maps.
     */
    public final int saveValue(String key, String value) {
        if (key == null || key.length() == 0) {
            return -1;
        }
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put("Value", value);
            values.put("Key", key);

            cursor = context.getContentResolver().query(SettingsProvider.contentUri,
                    new String[] {"_id"}, "Key= ?", new String[] {key},
                    null);

            if (cursor != null) {
                // Only the first matching row is updated, even if several rows share the key.
                if (cursor.moveToNext()) {
                    Uri uri = Uri.withAppendedPath(SettingsProvider.contentUri, cursor.getString(0));
                    int count = context.getContentResolver().update(uri, values, null, null);
                    return count;
                } else {
                    context.getContentResolver().insert(SettingsProvider.contentUri, values);
                    return 1;
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Converts float to string before saving in database and returns number of
     * rows updated.
     */
    public int setFloat(String key, float value) {
        try {
            floatCache.put(key, value);
            // String.valueOf(1.5f) gives "1.5", which Float.parseFloat in getFloat reads back as
            // the same value.
            return saveValue(key, String.valueOf(value));
        } catch (Exception e) {
            return -1;
        }
    }

    public int setLong(String key, long value) {
        try {
            longCache.put(key, value);
            // A value such as 5000000000 written here reads back through getLong, but getInt on
            // the same key fails to parse it and returns its default.
            return saveValue(key, String.valueOf(value));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Booleans are stored as the text "1" or "0", which getBoolean parses as an integer.
     */
    public int setBoolean(String key, boolean value) {
        booleanCache.put(key, value);
        if (value) {
            return saveValue(key, "1");
        } else {
            return saveValue(key, "0");
        }
    }

    /**
     * Same lookup as getInt but with Float.parseFloat. Unparsable text returns the default and
     * leaves floatCache without an entry for the key.
     */
    public float getFloat(String key, float defaultValue) {
        float value = defaultValue;
        if (floatCache.containsKey(key)) {
            value = floatCache.get(key);
        } else if (this.context != null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(SettingsProvider.contentUri, new String[] {"Value"},
                        "Key= ?", new String[] {key}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        value = Float.parseFloat(cursor.getString(0));
                        floatCache.put(key, value);
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    /**
     * The value reaches the provider unchanged. A null value is still put into stringCache, so
     * later getString calls return null rather than their default.
     */
    public int setString(String key, String value) {
        stringCache.put(key, value);
        return saveValue(key, value);
    }


    /**
     * Same lookup as getInt but with Long.parseLong, so stored text like "5000000000" that
     * overflows int parses here.
     */
    public long getLong(String key, long defaultValue) {
        long value = defaultValue;
        if (longCache.containsKey(key)) {
            value = longCache.get(key);
        } else if (this.context != null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(SettingsProvider.contentUri, new String[] {"Value"},
                        "Key= ?", new String[] {key}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        value = Long.parseLong(cursor.getString(0));
                        longCache.put(key, value);
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    /**
     * The stored text must parse as an integer. "1" gives true, "0" or "2" give false, and "true"
     * throws NumberFormatException, so the default is returned and not cached.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (booleanCache.containsKey(key)) {
            value = booleanCache.get(key);
        } else if (this.context != null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(SettingsProvider.contentUri, new String[] {"Value"},
                        "Key= ?", new String[] {key}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        value = Integer.parseInt(cursor.getString(0)) == 1;
                        booleanCache.put(key, value);
                        break;
                    }
                }
            } catch (NumberFormatException e) {
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    /**
     * No parsing happens, so any stored text is returned and cached as a string, including numbers
     * written by the other setters. There is therefore no NumberFormatException branch here.
     */
    public String getString(String key, String defaultValue) {
        String value = defaultValue;
        if (stringCache.containsKey(key)) {
            value = stringCache.get(key);
        } else if (this.context != null) {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                cursor = cr.query(SettingsProvider.contentUri, new String[] {"Value"},
                        "Key= ?", new String[] {key}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        value = cursor.getString(0);
                        stringCache.put(key, value);
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return value;
    }

    /**
     * Null or empty keys are ignored. Only the first map holding the key, checked in the order
     * boolean, float, int, long, string, loses its entry. The provider row is then deleted
     * whichever map matched, and any failure is discarded.
     */
    public void remove(String key) {
        if (key == null || key.length() <= 0) {
            return;
        }

        if (booleanCache.containsKey(key)) {
            booleanCache.remove(key);
        } else if (floatCache.containsKey(key)) {
            floatCache.remove(key);
        } else if (intCache.containsKey(key)) {
            intCache.remove(key);
        } else if (longCache.containsKey(key)) {
            longCache.remove(key);
        } else if (stringCache.containsKey(key)) {
            stringCache.remove(key);
        }
        try {
            context.getContentResolver().delete(SettingsProvider.contentUri, "Key=?",
                    new String[] {key});
        } catch (Exception e) {
        }
    }
}
