/*
 * Turns a gurus-and-topics server response into trending rows and stores them through
 * JournalUtils.replaceTrendingItems. parseObject first maps "responseCode" to the error code and
 * branches on it; only code 200 parses data. For 200, it builds one row per guru (type STATE_OFF,
 * cid "guru."+personid) and then one row per topic (type STATE_ON, cid from conversationid) in the
 * shared rows list, logs them, and hands the whole list over. The rows and response fields are
 * overwritten on each call, so a parser instance holds only the latest result.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.chat.message2.AppConstants;
import app.journalism.util.JournalUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class GurusParser extends SettingsParser<ResponseType> {

    public String journalistKey = "rjournalist";
    public String gurusKey = "gurus";
    public String userKey = "user";
    public String guruProfileKey = "guruprofile";
    public String topicsKey = "topics";
    /**
     * Public and reused across calls, so its contents after parseObject are the rows just handed
     * to replaceTrendingItems.
     */
    public ArrayList<ContentValues> rows;
    public ServerResponse response;
    public Context context;



    public GurusParser(Context context) {
        super();
        rows = new ArrayList<ContentValues>();
        this.context = context;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ResponseType parseObject(JsonObject json) {
        // Clearing first stops rows from a previous call from being stored again with this
        // response.
        if(rows!=null){
            rows.clear();
        }
        response = new ServerResponse();
        // Without "responseCode", errorCode keeps the value a new ServerResponse starts with, and
        // the switch branches on that.
        if (json.map.containsKey("responseCode")) {
            String code = json.optString("responseCode");
            try {
                response.errorCode = Integer.parseInt(code);
            }catch (Exception e){
                // Non-numeric text such as "abc" becomes -1, which the switch treats like a server
                // error and reports errorMessage for.
                response.errorCode = -1;
            }
        }
        switch (response.errorCode) {
            case -1:
                response.success = false;
                response.errorString = json.optString("errorMessage");
                response.errorString = json.optString("errorMessage");
                break;
            case 200:
                Log.d("GuruParser",""+json);
                // Failure with code 2 is the preset outcome; the success and 0 at the end replace
                // it only after every guru and topic was parsed and stored.
                response.success = false;
                response.errorCode = 2;
                try {
                    JsonObject jsonObject = json;
                    // The data may or may not be wrapped in "rjournalist"; both shapes are read
                    // the same way.
                    if (json.has(journalistKey)) {
                        jsonObject = json.getJsonObject(journalistKey);
                    }
                    JsonArray gurus = jsonObject.getJsonArray(gurusKey);
                    JsonArray topics = jsonObject.getJsonArray(topicsKey);
                    // All guru rows are added before any topic row, so that is the order
                    // replaceTrendingItems receives.
                    for(int i=0; i<gurus.length(); i++){
                        JsonObject guruObj = gurus.getJsonObject(i);
                        JsonObject userObj = guruObj.getJsonObject(userKey);
                        JsonObject profileObj = guruObj.getJsonObject(guruProfileKey);
                        String lastname = "";
                        // Only the last name is optional; a guru with firstname "Ana" and no
                        // lastname gets the name "Ana " with a trailing space.
                        if(userObj.map.containsKey("lastname")){
                            lastname = userObj.get("lastname").toString();
                        }
                        String guruName = userObj.get("firstname").toString() + " "+ lastname;
                        String imageUrl = profileObj.get("profile_image").toString();
                        String guruId = profileObj.get("personid").toString();
                        ContentValues cValues = new ContentValues();
                        cValues.put("name", guruName);
                        cValues.put("type", AppConstants.STATE_OFF);
                        cValues.put("image", imageUrl);
                        // The "guru." prefix keeps guru ids apart from topic conversation ids in
                        // the same cid column, for example personid 42 becomes "guru.42".
                        cValues.put("cid", "guru."+guruId);
                        // Each row gets its own timestamp, so rows in one batch may differ by a
                        // few milliseconds.
                        cValues.put("time", System.currentTimeMillis());
                        rows.add(cValues);
                    }
                    for(int j=0; j<topics.length(); j++){
                        JsonObject topicObj = topics.getJsonObject(j);
                        String topicName = topicObj.get("topicname").toString();
                        String topicImage = topicObj.get("topicimage").toString();
                        String cid = topicObj.get("conversationid").toString();
                        ContentValues topicValues = new ContentValues();
                        topicValues.put("name", topicName);
                        topicValues.put("type", AppConstants.STATE_ON);
                        topicValues.put("image", topicImage);
                        topicValues.put("cid", cid);
                        topicValues.put("time", System.currentTimeMillis());
                        rows.add(topicValues);
                    }
                    // This pass only logs every key and value and changes nothing that gets
                    // stored.
                    for(int row=0; row<rows.size(); row++){
                        ContentValues values = rows.get(row);
                        Set<Map.Entry<String, Object>> s=values.valueSet();
                        Iterator itr = s.iterator();
                        while(itr.hasNext())
                        {
                            Map.Entry me = (Map.Entry)itr.next();
                            String key = me.getKey().toString();
                            Object value =  me.getValue();
                            Log.d("CValues",key + " | " + value.toString() );
                        }
                    }
                    JournalUtils.replaceTrendingItems(context,rows);
                    response.success = true;
                    response.errorCode = 0;
                } catch (JsonException e) {
                    e.printStackTrace();
                    // Only JsonException is caught here and mapped to 3. Other exceptions leave the method
                    // without a response.
                    response.errorCode = 3;
                    response.errorString = e.getMessage();
                }
                break;
            case 500:
                response.success = false;
                response.errorString = json.optString("errorMessage");
                response.errorString = json.optString("errorMessage");
                break;
            case 307:
                // 307 and 500 both report failure with the server's errorMessage; a code no case
                // matches returns the response as it was set up.
                response.success = false;
                response.errorString = json.optString("errorMessage");
                break;
            default:
                break;
        }
        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        return null;
    }

}
