/*
 * Converts a features list under rjournalist into a SuggestionList, one Suggestion per feature in
 * order. Each feature supplies its id plus the name, address and zoom_flag from properties. The
 * first value of its geometry coordinates array becomes section.height and the second
 * section.width. rjournalist and features must exist, and each feature needs properties and a
 * numeric coordinates pair, or parsing throws. parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message.ItemHolder;
import app.chat.message.Size;
import app.chat.message.Suggestion;
import app.chat.message.SuggestionList;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class MapFeaturesParser extends SettingsParser<SuggestionList> {

    /**
     * Parser for map features, returned as a suggestion list.
     *
     * @param context
     */
    public MapFeaturesParser(Context context) {

    }

    @Override
    public ResponseType parseObject(JsonObject object) throws JsonException {
        SuggestionList suggestions = new SuggestionList();
        Suggestion suggest;
        JsonObject rjournalist = object.getJsonObject("rjournalist");
        JsonArray features = rjournalist.getJsonArray("features");
        for(int i = 0; i < features.length(); ++i) {
            JsonObject feature = features.optJsonObject(i);
            JsonObject geometry = feature.optJsonObject("geometry");
            JsonObject properties = feature.optJsonObject("properties");
            suggest = new Suggestion();
            suggest.title = properties.optString("name");
            suggest.label = feature.optString("id");
            suggest.url = properties.optString("address");
            // zoom_flag defaults to 0 when missing.
            suggest.count = properties.optInt("zoom_flag",0);
            suggest.category = new ItemHolder();
            suggest.category.section = new Size();
            suggest.category.section.height = Float.parseFloat(geometry.optJsonArray("coordinates").optString(0));
            suggest.category.section.width = Float.parseFloat(geometry.optJsonArray("coordinates").optString(1));
            // items is created only on the first feature, so an empty features array leaves it as
            // SuggestionList set it.
            if(null == suggestions.items) {
                suggestions.items = new ArrayList<Suggestion>();
            }
            suggestions.items.add(suggest);
        }
        return suggestions;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        return null;
    }

}
