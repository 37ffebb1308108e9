/*
 * Turns the server's settings JSON into local state. Plain string values are gathered into a
 * key/value map, while the menu, action-bar, context-menu and search-filter lists each replace
 * their database table inside their own transaction, followed by a change notification to the
 * matching provider so observers reload. The collected map is written to the Settings table last,
 * together with an MQTT version marker when it applies. An update flag and link are kept in the
 * app helper by comparing the installed version code with the server's. Most blocks catch their
 * JSON errors and roll back only their own table, so one bad section leaves the others applied.
 */
package app.settings.parse;

import app.database.DatabaseManager;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.ui.dialog.SettingsCache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.provider.ActionBarProvider;
import com.jallenor.androidlib.provider.ContexMenuProvider;
import com.jallenor.androidlib.provider.MenuProvider;
import com.jallenor.androidlib.provider.SettingFilterProvider;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.HashMap;

/**
 * Holds a Context, which is used for the package manager lookup and for the content resolver
 * notifications.
 */
public class SettingsJsonParser extends SettingsParser<ServerResponse> {
    public Context context;

    public SettingsJsonParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseArray(final JsonArray array) {
        return null;
    }

    @Override
    public ResponseType parseObject(final JsonObject o) throws JsonException {
        Log.d("RediffApplication: ", "" + o);
        JsonObject attribs = o.optJsonObject("@attributes");

        HashMap<String, String> settings = new HashMap<>();
        String appLink;
        // Flat attributes are copied as they are when present; absent keys are skipped, so their
        // stored values stay as they were.
        String[] keys = {"version", "appversion", "refreshinterval", "user", "appId", "SearchSNS", "SearchSNSUrl", "launchmenuid",
                "max_drawer_open_count", "close_drawer_time", "LoadMoreLimit", "SyncCount", "LoadMoreCount", "max_upload_size"};
        String chatAttachment = "attachment";
        String chatEmoji = "emoji";
        String chatRecorder = "recorder";
        String chatInvitation = "invitation";
        Integer mqttVersion = o.getInt("MQTT_VERSION");
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        Log.d("JApp", "mqttVersion: " + mqttVersion);
        // The previous MQTT version comes from the app helper, defaulting to 1, and is used only
        // further down to decide whether to record a change.
        Integer oldMqttVersion = RediffApplication.appHelper.getInt("MQTT_VERSION", 1);
        Log.d("JApp", "oldMqttVersion: " + oldMqttVersion);

        String appName;
        Integer appVersion = Integer.parseInt(attribs.getString("appversion"));
        PackageManager manager = context.getPackageManager();
        appName = context.getPackageName();
        // Stays 0 if the package lookup fails, which the check below treats as no update
        // available.
        Integer ver = 0;
        try {
            PackageInfo info = manager.getPackageInfo(
                    appName, 0);
            ver = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: installed versionCode 40 with server appversion 42 stores appVerChanged and the
        // app_link; at 42 or above, both entries are removed so an older prompt does not linger.
        if (ver != 0 && ver < appVersion) {
            Log.d("appVersion", ver + " | " + appVersion);
            appLink = attribs.getString("app_link");
            RediffApplication.appHelper.setBoolean("appVerChanged", true);
            RediffApplication.appHelper.setString("appLink", appLink);
        } else {
            RediffApplication.appHelper.remove("appVerChanged");
            RediffApplication.appHelper.remove("appLink");
        }
        try {
            for (String key : keys) {
                if (attribs.has(key)) {
                    settings.put(key, attribs.getString(key));
                }
            }
            // The tooltip block needs every nested object and string; if one is missing, the
            // JsonException is caught below, the entries already put stay in the map, and the
            // remaining tooltip and splash values are skipped.
            if (attribs.has("tooltip")) {
                JsonObject tooltip = attribs.getJsonObject("tooltip");
                JsonObject chat = tooltip.getJsonObject("chat");
                JsonObject guru = tooltip.getJsonObject("guru");
                JsonObject convSettings = tooltip.getJsonObject("convsettings");
                settings.put("tooltip_home", tooltip.getString("home"));
                settings.put("tooltip_login", tooltip.getString("login"));
                settings.put("tooltip_chat_" + chatAttachment, chat.getString(chatAttachment));
                settings.put("tooltip_chat_" + chatEmoji, chat.getString(chatEmoji));
                settings.put("tooltip_chat_" + chatRecorder, chat.getString(chatRecorder));
                settings.put("tooltip_chat_" + chatInvitation, chat.getString(chatInvitation));
                settings.put("tooltip_guru_chat", guru.getString("chat"));
                settings.put("tooltip_guru_name", guru.getString("name"));
                settings.put("tooltip_guru_location", guru.getString("location"));
                settings.put("tooltip_guru_following", guru.getString("following"));
                settings.put("tooltip_conv_admin", convSettings.getString("admin"));
                settings.put("tooltip_conv_rw", convSettings.getString("rw"));
                settings.put("tooltip_conv_delete", convSettings.getString("delete"));
            }
            if (attribs.has("splash")) {
                JsonObject splash = attribs.getJsonObject("splash");
                if (splash.has("splash_image")) {
                    settings.put("splash_image", splash.getString("splash_image"));
                }
                if (splash.has("splash_timeout")) {
                    settings.put("splash_timeout", splash.getString("splash_timeout"));
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        // Menu rows are deleted and re-inserted in one transaction; a JsonException skips
        // setTransactionSuccessful, so endTransaction rolls the table back to its previous rows.
        if (attribs.has("menu")) {
            try {
                db.beginTransaction();
                db.delete("menu", null, null);
                context.getContentResolver().notifyChange(MenuProvider.contentUri, null);
                JsonArray menu = attribs.getJsonArray("menu");
                SQLiteStatement menustmt = db.compileStatement("INSERT OR REPLACE INTO menu (Name, MenuId, Level, Parent, Rank, NotifCount, ActionType, Action) VALUES (?,?,?,?,?,?,?,?)");
                for (int i = 0; i < menu.length(); i++) {
                    JsonObject menuitem = (JsonObject) menu.get(i);
                    menustmt.bindString(1, menuitem.getString("Name"));
                    menustmt.bindLong(2, menuitem.getInt("MenuId"));
                    menustmt.bindLong(3, menuitem.getInt("Level"));
                    menustmt.bindLong(4, menuitem.getInt("Parent"));
                    menustmt.bindLong(5, menuitem.getLong("Rank"));
                    // Counts of zero or less are stored as -1; e.g. 0 becomes -1, while 5 stays 5.
                    menustmt.bindLong(6, (menuitem.getLong("NotifCount") > 0L) ? menuitem.getLong("NotifCount") : -1L);
                    menustmt.bindString(7, menuitem.optString("ActionType"));
                    menustmt.bindString(8, menuitem.optString("Action"));
                    menustmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (JsonException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                // Notified in finally, so observers reload whether the rewrite was committed or
                // rolled back.
                context.getContentResolver().notifyChange(MenuProvider.contentUri, null);
            }
        }
        // Unlike the other lists, this transaction has no catch: a JsonException rolls the table
        // back and then propagates out of parseObject, so the context-menu, search and Settings
        // writes below do not run.
        db.beginTransaction();
        try {
        if (attribs.has("ActionItems")) {
            db.delete("ActionItems", null, null);
            SQLiteStatement actionstmt =
                    db.compileStatement("INSERT INTO ActionItems (Name, Visible) VALUES (?,?)");
            JsonArray actions = attribs.getJsonArray("ActionItems");
            for (int i = 0; i < actions.length(); i++) {
                JsonObject actionin = (JsonObject) actions.get(i);
                actionstmt.bindString(1, actionin.getString("Name"));
                actionstmt.bindLong(2, actionin.getInt("Visible"));
                actionstmt.executeInsert();
            }
        } else
            db.delete("ActionItems", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(ActionBarProvider.contentUri, null);
        // Same delete-and-insert pattern for the list context menu; SQL or JSON failures are
        // logged and roll back only this table.
        if (attribs.has("ListViewContextMenu")) {
            try {
                db.beginTransaction();
                JsonObject menus = attribs.getJsonObject("ListViewContextMenu");
                db.delete("ListViewContextMenu", null, null);
                JsonArray menu = menus.getJsonArray("Items");
                SQLiteStatement menustmt = db.compileStatement("INSERT OR REPLACE INTO ListViewContextMenu (Name, parent, MenuId, Rank) VALUES (?,?,?,?)");
                for (int i = 0; i < menu.length(); i++) {
                    JsonObject menuitem = (JsonObject) menu.get(i);
                    menustmt.bindString(1, menuitem.getString("Name"));
                    menustmt.bindString(2, menuitem.getString("parent"));
                    menustmt.bindLong(3, menuitem.getInt("MenuId"));
                    menustmt.bindLong(4, menuitem.getLong("Rank"));
                    menustmt.executeInsert();
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JsonException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                context.getContentResolver().notifyChange(ContexMenuProvider.contentUri, null);
            }
        }

        if (attribs.has("Search")) {
            try {
                db.beginTransaction();
                JsonObject search = attribs.getJsonObject("Search");
                // SearchUrl and SearchCount enter the map before the filter rows are written, so
                // they are still saved even if the filter rewrite below rolls back.
                settings.put("SearchUrl", search.getString("SearchUrl"));
                settings.put("SearchCount", search.getString("SearchCount"));
                db.delete("SearchFilter", null, null);
                JsonArray filter = search.getJsonArray("SearchFilter");
                SQLiteStatement filterstmt = db.compileStatement("INSERT OR REPLACE INTO SearchFilter (Name, parent, search_id, Key) VALUES (?,?,?,?)");
                for (int i = 0; i < filter.length(); i++) {
                    JsonObject filteritem = (JsonObject) filter.get(i);
                    filterstmt.bindString(1, filteritem.getString("Name"));
                    filterstmt.bindLong(2, filteritem.getInt("parent"));
                    filterstmt.bindLong(3, filteritem.getInt("search_id"));
                    filterstmt.bindString(4, filteritem.getString("Key"));
                    filterstmt.executeInsert();
                }
                // Recorded only after every filter row is inserted; e.g. three filters give "3".
                settings.put("SearchFilterCount", String.valueOf(filter.length()));
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JsonException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                context.getContentResolver().notifyChange(SettingFilterProvider.contentUri, null);
            }
        }

        if (o.has("inviteMessage")) {
            // Unlike the other values, the invite message is read from the top-level object, not
            // from @attributes.
            settings.put("invite_message", o.getString("inviteMessage"));
        }
        db.beginTransaction();
        // One reused statement; INSERT OR REPLACE overwrites each key's value, so keys in this
        // response replace older values and all other keys are untouched.
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO Settings (Key, Value) VALUES (?,?)");
        for (String key : settings.keySet()) {
            stmt.bindString(1, key);
            stmt.bindString(2, settings.get(key));
            stmt.execute();
        }
        // The MQTT version and a changed flag of "1" are written only when the server version is
        // above 1 and differs from the value held in the app helper; e.g. stored 1 and server 2
        // writes both rows.
        if (mqttVersion > 1) {
            if (oldMqttVersion != mqttVersion) {
                stmt.bindString(1, "MQTT_VERSION");
                stmt.bindString(2, mqttVersion.toString());
                stmt.execute();
                stmt.bindString(1, "MQTT_VERSION_CHANGED");
                stmt.bindString(2, "1");
                stmt.execute();
            }
        }


        db.setTransactionSuccessful();
        db.endTransaction();
        // Success is reported whenever the method returns normally, even if some sections were
        // rolled back above.
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.setSuccess(true);

        // In debug builds, the helper's launchmenuid is overridden whatever value the server sent.
        if (RediffApplication.debugEnabled) {
            applyLaunchMenuId();
        }

        return serverResponse;
    }

    /**
     * Writes the fixed launch menu id both to the helper's in-memory string cache and through
     * saveValue, so the cached and saved values agree.
     */
    public final void applyLaunchMenuId() {
        /* Use menu_id 1700 as launch menu id */
        SettingsCache helper = RediffApplication.appHelper;
        String launchMenuId = String.valueOf(1700);
        helper.stringCache.put("launchmenuid", launchMenuId);
        helper.saveValue("launchmenuid", launchMenuId);
    }
}
