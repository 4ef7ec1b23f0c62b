/*
 * Checks JsonHelper's conversions: nested maps and lists to JSON and back, building an object from
 * key-value pairs, and the pg record form, in which an object becomes an array of one-key objects.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    @Test
    public void nestedMapAndListRoundTrip() throws JSONException {
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", 1);
        inner.put("none", null);
        List<Object> list = Arrays.asList("a", inner, Arrays.asList(2, 3));
        Map<String, Object> map = new HashMap<>();
        map.put("list", list);
        map.put("flag", true);
        // Printing and reparsing makes the later checks read real parsed JSON rather than the
        // objects toJson built.
        JSONObject json = new JSONObject(JsonHelper.toJson(map).toString());
        // A null map value must be written as JSONObject.NULL, and toMap must turn it back into a
        // Java null so that the maps compare equal.
        assertEquals(JSONObject.NULL, json.getJSONArray("list").getJSONObject(1).get("none"));
        assertEquals(map, JsonHelper.toMap(json));
        assertEquals(list, JsonHelper.toList(json.getJSONArray("list")));
        assertEquals(map, JsonHelper.fromJson(json));
    }

    @Test
    public void toJsonObjectTakesPairs() throws JSONException {
        assertEquals("{\"a\":1,\"b\":\"x\"}", JsonHelper.toJsonObject("a", 1, "b", "x").toString());
        // An odd argument count leaves the last key without a value and must throw.
        assertThrows(IllegalArgumentException.class, () -> JsonHelper.toJsonObject("a", 1, "b"));
    }

    @Test
    public void pgRecordRoundTripAndRepeatedKeys() throws JSONException {
        String text = "{\"id\":7,\"name\":\"x\",\"tags\":[1,2],\"box\":{\"k\":null},\"n\":null}";
        JSONArray rows = JsonHelper.toJsonPgRecord(new JSONObject(text));
        assertEquals("[{\"id\":7},{\"name\":\"x\"},{\"tags\":[1,2]},{\"box\":{\"k\":null}},{\"n\":null}]", rows.toString());
        assertEquals(text, JsonHelper.fromJsonPgRecord(rows).toString());
        // Items that are not objects, such as the 5, are skipped, and a key that appears twice
        // gathers its values into an array in the order met.
        rows = new JSONArray("[{\"a\":1},5,{\"a\":2}]");
        assertEquals("{\"a\":[1,2]}", JsonHelper.fromJsonPgRecord(rows).toString());
    }
}
