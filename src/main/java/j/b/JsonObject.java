/*
 * Holds a JSON object as an insertion-ordered map of plain Java values and converts to and from
 * org.json trees at the edges. The constructor and put run values through wrap, so nested org.json
 * objects and arrays are stored as JsonObject and JsonArray. toString runs unwrap and lets
 * org.json write the text. Reads come in pairs: get-style methods throw JsonException when the key
 * is absent or the value can't be coerced, and opt-style ones return a fallback. The static
 * helpers are shared with JsonArray.
 */
package j.b;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose values live in {@link #map}: strings, numbers, booleans,
 * {@link JSONObject#NULL}, and nested {@link JsonObject} / {@link JsonArray}.
 * Parsing and writing are done by org.json; the getters follow its coercions.
 */
public class JsonObject {

    public final Map<String, Object> map = new LinkedHashMap<>();

    public JsonObject() {
    }

    public JsonObject(String json) throws JsonException {
        try {
            // The parsed tree is wrapped first and its entries copied in; org.json parse errors
            // become JsonException with the same message.
            map.putAll(((JsonObject) wrap(new JSONObject(json))).map);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /** org.json values to ours: objects and arrays become JsonObject / JsonArray. */
    static Object wrap(Object value) throws JSONException {
        // Recurses depth-first, so objects and arrays at any depth come back fully converted.
        // Every other value, including org.json's NULL marker, passes through unchanged.
        if (value instanceof JSONObject) {
            JsonObject o = new JsonObject();
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
                String key = it.next();
                o.map.put(key, wrap(((JSONObject) value).get(key)));
            }
            return o;
        }
        if (value instanceof JSONArray) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                a.list.add(wrap(((JSONArray) value).get(i)));
            }
            return a;
        }
        return value;
    }

    /** Ours to org.json values, for writing. */
    static Object unwrap(Object value) throws JSONException {
        // Mirror of wrap: rebuilds org.json containers recursively so org.json can serialise them,
        // and passes scalar values through as they are.
        if (value instanceof JsonObject) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : ((JsonObject) value).map.entrySet()) {
                o.put(e.getKey(), unwrap(e.getValue()));
            }
            return o;
        }
        if (value instanceof JsonArray) {
            JSONArray a = new JSONArray();
            for (Object v : ((JsonArray) value).list) {
                a.put(unwrap(v));
            }
            return a;
        }
        return value;
    }

    static String asString(Object value) {
        // Null only for a missing value. Numbers and booleans become their String.valueOf text,
        // e.g. 3 becomes "3", and org.json's NULL marker becomes the text null.
        return value == null ? null : String.valueOf(value);
    }

    private static Integer toInteger(Object value) {
        // Any Number is narrowed with intValue, so a long such as 5000000000 keeps only its low 32
        // bits.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Strings are parsed as doubles and then cast, so "12.7" gives 12. A double past
                // the int range saturates to Integer.MAX_VALUE or MIN_VALUE, and text that isn't a
                // number falls through to null.
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        // Null tells the caller to throw or use its fallback; it covers absent keys, booleans,
        // containers and unparsable text.
        return null;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Matches the text form ignoring case, so "TRUE" or "False" strings coerce; anything else,
        // including null and numbers, yields null.
        if ("true".equalsIgnoreCase(String.valueOf(value))) {
            return true;
        }
        if ("false".equalsIgnoreCase(String.valueOf(value))) {
            return false;
        }
        return null;
    }

    static JsonException typeMismatch(Object key, Object value, String type) {
        // Builds rather than throws the exception, so callers write throw typeMismatch(...). The
        // key is an Object so JsonArray can pass an int index.
        return new JsonException("Value " + value + " at " + key + " cannot be converted to " + type);
    }

    public Object get(String name) throws JsonException {
        Object value = map.get(name);
        // Null here means the key is absent, because put removes a key instead of storing null. An
        // explicit JSON null is the NULL marker and is returned.
        if (value == null) {
            throw new JsonException("No value for " + name);
        }
        return value;
    }

    public Object opt(String name) {
        return map.get(name);
    }

    public boolean has(String name) {
        // True even when the stored value is the JSON null marker.
        return map.containsKey(name);
    }

    public Iterator<String> keys() {
        // Iterates the live key set in insertion order; removing through the iterator removes from
        // the map.
        return map.keySet().iterator();
    }

    public String getString(String name) throws JsonException {
        // Any present value converts, so a number or a nested object comes back as its text.
        return asString(get(name));
    }

    public String optString(String name) {
        // A missing key gives the empty string, never null.
        return optString(name, "");
    }

    public String optString(String name, String fallback) {
        String result = asString(opt(name));
        return result != null ? result : fallback;
    }

    public int getInt(String name) throws JsonException {
        Object value = get(name);
        Integer result = toInteger(value);
        // A present value that can't be coerced, such as a nested object or "abc", is a type
        // mismatch; absence has already thrown inside get.
        if (result == null) {
            throw typeMismatch(name, value, "int");
        }
        return result;
    }

    public int optInt(String name) {
        // 0 covers both a missing key and a value that doesn't coerce.
        return optInt(name, 0);
    }

    public int optInt(String name, int fallback) {
        Integer result = toInteger(opt(name));
        return result != null ? result : fallback;
    }

    public long getLong(String name) throws JsonException {
        Object value = get(name);
        Long result = toLong(value);
        if (result == null) {
            throw typeMismatch(name, value, "long");
        }
        return result;
    }

    public long optLong(String name) {
        return optLong(name, 0L);
    }

    public long optLong(String name, long fallback) {
        Long result = toLong(opt(name));
        return result != null ? result : fallback;
    }

    public boolean getBoolean(String name) throws JsonException {
        Object value = get(name);
        Boolean result = toBoolean(value);
        if (result == null) {
            throw typeMismatch(name, value, "boolean");
        }
        return result;
    }

    public boolean optBoolean(String name) {
        // False covers both a missing key and a value that isn't a boolean or the text true/false.
        return optBoolean(name, false);
    }

    public boolean optBoolean(String name, boolean fallback) {
        Boolean result = toBoolean(opt(name));
        return result != null ? result : fallback;
    }

    public JsonObject getJsonObject(String name) throws JsonException {
        Object value = get(name);
        // Containers are not coerced: a string holding JSON text is still a mismatch.
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw typeMismatch(name, value, "JsonObject");
    }

    public JsonObject optJsonObject(String name) {
        Object value = opt(name);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    public JsonArray getJsonArray(String name) throws JsonException {
        Object value = get(name);
        if (value instanceof JsonArray) {
            return (JsonArray) value;
        }
        throw typeMismatch(name, value, "JsonArray");
    }

    public JsonArray optJsonArray(String name) {
        Object value = opt(name);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    /** Unlike getJsonObject, null when absent: callers test the result for null. */
    public JsonObject getObject(String name) {
        // Returns null both when the key is absent and when the value isn't an object.
        return optJsonObject(name);
    }

    public JsonObject optObject(String name) {
        return optJsonObject(name);
    }

    /** Like getObject, null when absent. */
    public JsonArray getArray(String name) {
        return optJsonArray(name);
    }

    public JsonArray optArray(String name) {
        return optJsonArray(name);
    }

    public JsonObject put(String name, Object value) throws JsonException {
        // Null names are rejected before anything changes.
        if (name == null) {
            throw new JsonException("Names must be non-null");
        }
        // A null value deletes the key, which keeps null out of the map through this path and lets
        // get treat null as absent.
        if (value == null) {
            map.remove(name);
            return this;
        }
        try {
            if (value instanceof Number) {
                // The result is discarded. The call is made because org.json's numberToString
                // throws for NaN and infinite values, so such numbers fail here and nothing is
                // stored.
                JSONObject.numberToString((Number) value);
            }
            // Wrapping means an org.json JSONObject or JSONArray passed in is stored converted, so
            // getJsonObject and getJsonArray find it.
            map.put(name, wrap(value));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
        return this;
    }

    public JsonObject putInt(String name, int value) throws JsonException {
        // The int is boxed to Integer and passes through the same checks as put.
        return put(name, value);
    }

    public JsonObject putLong(String name, long value) throws JsonException {
        return put(name, value);
    }

    public JsonObject putBoolean(String name, boolean value) throws JsonException {
        return put(name, value);
    }

    @Override
    public String toString() {
        try {
            // Returns null instead of throwing when org.json rejects the tree during conversion.
            return unwrap(this).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
