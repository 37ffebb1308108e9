/*
 * Holds a JSON array as plain Java values in a public list. It borrows JsonObject's static wrap,
 * unwrap, asString and typeMismatch helpers, so both classes convert values and report errors the
 * same way. Text enters through org.json's parser and is converted recursively on construction,
 * and toString converts back so org.json writes the text. Reads go through opt, which turns an
 * out-of-range index into null; get and the typed methods build on that.
 */
package j.b;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array whose values live in {@link #list}, held the same way as in
 * {@link JsonObject}. Parsing and writing are done by org.json.
 */
public class JsonArray {

    public final List<Object> list = new ArrayList<>();

    public JsonArray() {
    }

    public JsonArray(String json) throws JsonException {
        try {
            // Parses the whole text, wraps the result into nested JsonObject and JsonArray values,
            // then copies that top-level list in. A parse failure is rethrown as JsonException
            // with org.json's message.
            list.addAll(((JsonArray) JsonObject.wrap(new JSONArray(json))).list);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) throws JsonException {
        Object value = opt(index);
        // A JSON null parsed from text is stored as org.json's NULL marker, not as null, so a null
        // here comes from an index outside the list.
        if (value == null) {
            throw new JsonException("Index " + index + " out of range [0.." + list.size() + ")");
        }
        return value;
    }

    private Object opt(int index) {
        // Negative or past-the-end indexes give null instead of throwing; for example, index 3 of
        // a 3-element list is null.
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public String optString(int index) {
        String result = JsonObject.asString(opt(index));
        // Out of range gives the empty string; a present value gives its String.valueOf text.
        return result != null ? result : "";
    }

    public JsonObject getJsonObject(int index) throws JsonException {
        Object value = get(index);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw JsonObject.typeMismatch(index, value, "JsonObject");
    }

    public JsonObject optJsonObject(int index) {
        Object value = opt(index);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /** Like JsonObject.getObject, null when absent. */
    public JsonObject getObject(int index) {
        return optJsonObject(index);
    }

    public JsonObject optObject(int index) {
        return optJsonObject(index);
    }

    @Override
    public String toString() {
        try {
            // Returns null instead of throwing when org.json rejects the tree during conversion.
            return JsonObject.unwrap(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
