/*
 * Reads the filter category tree from a "conv" reply and stores it through PrefsHelper as string
 * sets. Each key of "category" is a main category whose array lists its sub-categories. Each
 * sub-category set is saved under its own key, and the set of main-category names is saved under
 * "main_categories". Any exception replaces the result with one from
 * AppUtils.logErrorToSinkResult, marked failed and carrying the exception message.
 */
package app.journalism.parser;

import android.content.Context;

import app.helpers.AppUtils;
import app.call.PrefsHelper;
import app.chat.message2.ChatUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FilterCategoriesParser extends SettingsParser<ResponseType> {

    public Context context;

    public FilterCategoriesParser(Context context) {

        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject obj) {

        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "a.k.a.a.m.s", obj.toString());
        ServerResponse result;
        try {
            result = new ServerResponse();
            // Success is set up front and stays true when the status is not "success", with
            // error_msg in resMessage. It also stays true when "conv" is absent, and then
            // resMessage and statusMessage are left unset.
            result.success = true;

            JsonObject conversationTblObj = obj.getObject("conv");
            if (conversationTblObj != null) {
                result.statusMessage = conversationTblObj.get("status").toString();
                if ("success".equalsIgnoreCase(result.statusMessage)) {
                    PrefsHelper mPrefsHelper = PrefsHelper.getInstance(context);
                    if (conversationTblObj.map.containsKey("category")) {
                        JsonObject filterCategoriesObj = conversationTblObj.getObject("category");
                        Iterator<?> keys = filterCategoriesObj.keys();
                        Set<String> mainCategoriesSet = new HashSet<>();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();

                            // Stored as a set, so the server's key order is not kept.
                            mainCategoriesSet.add(key);

                            JsonArray subCatsArray = filterCategoriesObj.getArray(key);
                            Set<String> subCatSet = new HashSet<>();

                            for (int i = 0; i < subCatsArray.length(); i++) {
                                // String.valueOf turns numeric entries into text, so 5 is stored
                                // as "5".
                                subCatSet.add(String.valueOf(subCatsArray.get(i)));
                            }

                            // Each sub-category set is written inside the loop, before
                            // "main_categories". If an exception interrupts the loop, earlier sets
                            // stay saved and "main_categories" keeps its old value.
                            mPrefsHelper.putStringSet("jitsiPref", key, subCatSet);

                        }//endof while

                        mPrefsHelper.putStringSet("jitsiPref", "main_categories", mainCategoriesSet);
                    }//endof if
                    // This message is set on success even when no "category" object was present.
                    result.resMessage = "Filter Categories saved successfully";

                } else {
                    result.resMessage = conversationTblObj.get("error_msg").toString();
                }
            }
        } catch (Exception e) {
            result = AppUtils.logErrorToSinkResult(e, AppUtils.newBuilderWith("Exception in getting filter categories: "), ChatUtils.LogLevel.ERROR, "a.k.a.a.m.s");
            result.success = false;

            result.errorString = e.getLocalizedMessage();
        }

        return result;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
