/*
 * Converts between Java collections and org.json values in both directions. toJson walks Maps and
 * Iterables into JSONObject and JSONArray, and fromJson, with toMap and toList, walks the other
 * way. Each direction recurses through nested values. The PgRecord pair turns an object into an
 * array of one-key objects and back again.
 */
package ru.talriria.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Convert value to JSON structure
     */
    public static Object toJson(Object value) throws JSONException {
        // JSONObject.NULL keeps a null as an explicit JSON null instead of dropping it.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map<?, ?>) {
            JSONObject jResponse = new JSONObject();
            for (Map.Entry<?, ?> m : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings via toString, so a Map {1: [2, null]} yields {"1":[2,null]}.
                jResponse.put(m.getKey().toString(), toJson(m.getValue()));
            }
            return jResponse;
        }
        if (value instanceof Iterable<?>) {
            JSONArray jResult = new JSONArray();
            for (Object m : (Iterable<?>) value) {
                jResult.put(toJson(m));
            }
            return jResult;
        }
        // Other values, including Java arrays and existing JSON objects, are returned unchanged.
        return value;
    }

    /**
     * Makes a JsonArray from arguments.
     */
    public static JSONArray toJsonArray(Object... values) {
        JSONArray parms = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            parms.put(values[i]);
        }
        return parms;
    }

    /**
     * Makes a JsonObject from arguments.
     */
    public static JSONObject toJsonObject(Object... parms) throws JSONException {
        // Arguments are key, value pairs: toJsonObject("a", 1, "b", 2) gives {"a":1,"b":2}, while
        // three arguments throw.
        if (parms.length % 2 != 0)
            throw new IllegalArgumentException("Odd number of arguments");

        JSONObject obj = new JSONObject();
        for (int i = 0; i < parms.length; i += 2) {
            // A later pair with the same key overwrites the earlier value.
            obj.put(parms[i].toString(), parms[i + 1]);
        }
        return obj;
    }

    /**
     * Check if JSONObject is empty as Object.isEmpty() inside
     */
    public static boolean isEmptyObject(JSONObject data) {
        // org.json returns null from names() when the object has no keys.
        return data.names() == null;
    }

    /**
     * Get a nested JSONObject by name as a Map
     */
    public static Map<String, Object> getMap(JSONObject data, String name) throws JSONException {
        return toMap(data.getJSONObject(name));
    }

    /**
     * Convert JsonObject to Map
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A null input yields a null map rather than an empty one; toList follows the same rule.
        Map<String, Object> map = null;
        if (object != null) {
            map = new HashMap<String, Object>();
            Iterator keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // Nested objects and arrays are converted recursively through fromJson.
                Object value = fromJson(object.get(key));
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Convert JsonArray to List
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = null;
        if (array != null) {
            list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                Object value = fromJson(array.get(i));
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Convert simple JsonObject/JsonArray structure to Map/List structure
     */
    public static Object fromJson(Object json) throws JSONException {
        // Compared by identity because JSONObject.NULL is a single shared sentinel.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            // Strings, numbers and booleans pass through as they are.
            return json;
        }
    }

    /**
     * Convert JSONObject to JSONArray of single property(key) JSONObjects[[{key: value},...]
     */
    public static JSONArray toJsonPgRecord(JSONObject data) throws JSONException {
        JSONArray result = new JSONArray();
        // Example: {"a":1,"b":2} becomes [{"a":1},{"b":2}], one row per key.
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.get(key);
            JSONObject row = new JSONObject();
            row.put(key, value);
            result.put(row);
        }
        return result;
    }

    /**
     * Convert JSONArray of single property(key) JSONObjects [[{key: value},...]to JSONObject
     */
    public static JSONObject fromJsonPgRecord(JSONArray data) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < data.length(); i++) {
            // optJSONObject returns null for entries that are not objects, so those entries are
            // skipped.
            JSONObject row = data.optJSONObject(i);
            if (row != null) {
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // accumulate collects repeated keys into an array: [{"a":1},{"a":2}] becomes
                    // {"a":[1,2]}.
                    result.accumulate(key, row.get(key));
                }
            }
        }
        return result;
    }
  }
