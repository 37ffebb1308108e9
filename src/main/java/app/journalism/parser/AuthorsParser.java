/*
 * Reads an author list from a server JSON object and makes the authors content provider hold
 * exactly those authors. parseObject descends through "rjournalist" and then a nested
 * "rjournalist" to "author_list" and passes that array to saveAuthors. saveAuthors clears the
 * provider and inserts one row per author object. The returned response carries code 0 when
 * "author_list" is found and code 1 when anything throws; other shapes get back the EmptySection
 * unchanged.
 */
package app.journalism.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.jallenor.android.journalism.provider.AuthorsProvider;

import app.chat.message.Address2;
import app.chat.message.EmptySection;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonObject;

public class AuthorsParser extends SettingsParser<ResponseType> {

    public Context context;
    public AuthorsParser(Context context) {
        super();
        this.context = context;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        // Array-shaped payloads are only logged, and callers get null instead of a response.
        Log.d("a.k.a.a.m.d", array.toString());
        return null;
    }

    public final void saveAuthors(JsonArray authors){
        // A null or empty list returns before the delete, so the authors already stored are kept.
        if(authors!=null && authors.length()>0){
            ContentResolver resolver = context.getContentResolver();
            // A delete with a null selection removes every author row before the inserts, so
            // nothing from an earlier list survives.
            resolver.delete(AuthorsProvider.contentUri, null, null);
            for(int idx=0; idx<authors.length(); idx++){
                JsonObject json = authors.optJsonObject(idx);
                // Entries that are not JSON objects are skipped and add no row.
                if(json!=null) {
                    Address2 author = new Address2();
                    String byline = json.optString("byline_source");
                    author.state = byline;
                    String authorId = json.optString("id");
                    author.street = authorId;
                    String authorEmail = json.optString("emailid");
                    author.city = authorEmail;
                    String authorName = json.optString("name");
                    author.zip = authorName;
                    String authorProfileId = json.optString("prcid");
                    author.country = authorProfileId;
                    ContentResolver resolver1 = context.getContentResolver();
                    Uri uri = AuthorsProvider.contentUri;

                    // The Address2 fields are only carriers: street goes to author_id, zip to
                    // author_name, city to author_mailid, state to author_byline and country to
                    // author_profileid.
                    ContentValues authorValues = new ContentValues();
                    authorValues.put("author_id", author.street);
                    authorValues.put("author_name", author.zip);
                    authorValues.put("author_mailid", author.city);
                    authorValues.put("author_byline", author.state);
                    authorValues.put("author_profileid", author.country);

                    resolver1.insert(uri, authorValues);
                }
            }
        }
    }

    @Override
    public ResponseType parseObject(JsonObject json) {
        ServerResponse response = new EmptySection();
        Log.e("a.k.a.a.m.d", json.toString());
        try{
            if(json.map.containsKey("rjournalist")) {
                JsonObject rJournalistObj = json.getJsonObject("rjournalist");
                if (json.map.containsKey("rjournalist")) {
                    JsonObject journalistObj = rJournalistObj.getJsonObject("rjournalist");
                    if (journalistObj.map.containsKey("author_list")) {
                        JsonArray authors = journalistObj.optJsonArray("author_list");
                        saveAuthors(authors);
                        // An empty or null "author_list" still counts as success here, even though
                        // saveAuthors wrote nothing.
                        response.success = true;
                        response.errorCode = 0;
                    }
                }
            }
        }catch (Exception e){
            // Any exception, including a provider failure partway through saveAuthors, ends up
            // here; rows deleted or inserted before the failure are not rolled back.
            response.success = false;
            response.errorString = "Unexpected Error, please try again later";
            response.errorCode = 1;
            e.printStackTrace();
        }
        return response;
    }
}
