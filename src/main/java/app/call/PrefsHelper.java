/*
 * A process-wide holder that writes single values into named SharedPreferences files. The call
 * code keeps its state in the "jitsiPref" file through it and reads that file back directly.
 */
package app.call;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsHelper {
    public Context context;
    public static PrefsHelper instance;

    public PrefsHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates one shared instance on first use. Each call replaces its context with the one passed
     * in, so later writes use the latest caller's context.
     */
    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public void putInt(String prefKey, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so a read right after sees the value, but it blocks the
        // calling thread until the write is done.
        editor.commit();
    }

    public void putBoolean(String prefKey, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putString(String prefKey, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();

    }

    public void putStringSet(String prefKey, String key, Set<String> value) {
        SharedPreferences preferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }


}
