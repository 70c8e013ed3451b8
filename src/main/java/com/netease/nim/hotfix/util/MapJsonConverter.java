/*
 * Converts between Java maps or lists and org.json objects in both directions, recursing through
 * nested structures. toJsonString turns a map into JSON text, and toMap(String) turns JSON text
 * back into a map. The private helpers walk maps, lists, JSONObject and JSONArray values and store
 * any other value as it is. Both public methods swallow conversion errors and log them at debug
 * level.
 */
package com.netease.nim.hotfix.util;

import android.text.TextUtils;

import com.netease.nim.hotfix.logging.HotfixLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapJsonConverter {

    /**
     * Returns null for a null or empty map and when conversion throws. For example, {a=[1,{b=2}]}
     * gives {"a":[1,{"b":2}]}.
     */
    public static String toJsonString(Map<String, Object> map) {
        String result = null;
        if (map != null && !map.isEmpty()) {
            try {
                result = toJsonObject(map).toString();
            } catch (Exception e) {
                HotfixLogger.debug("getJsonStringFromMap exception =" + e.getMessage());
            }
        }
        return result;
    }

    private static JSONObject toJsonObject(Map map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        Set<Map.Entry> entries = map.entrySet();
        for (Map.Entry entry : entries) {
            // Non-string keys are turned into strings, so an Integer key 5 becomes "5".
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof List) {
                value = toJsonArray((List) value);
                jsonObject.put(key, value);
            } else if (value instanceof Map) {
                Map subMap = (Map) value;
                value = toJsonObject(subMap);
                jsonObject.put(key, value);
            } else if (value instanceof JSONObject) {
                // JSONObject and JSONArray values are rebuilt through a map or list round trip, so
                // the output holds new objects rather than the caller's.
                Map valueMap = toMap((JSONObject) value);
                value = toJsonObject(valueMap);
                jsonObject.put(key, value);
            } else if (value instanceof JSONArray) {
                List valueList = toList((JSONArray) value);
                value = toJsonArray(valueList);
                jsonObject.put(key, value);
            } else {
                // A null map value lands here, and JSONObject.put with null removes the key, so
                // that entry is absent from the output.
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    private static JSONArray toJsonArray(List list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (Object value : list) {
            if (value instanceof List) {
                value = toJsonArray((List) value);
                jsonArray.put(value);
            } else if (value instanceof Map) {
                value = toJsonObject((Map) value);
                jsonArray.put(value);
            } else {
                jsonArray.put(value);
            }
        }
        return jsonArray;
    }

    /**
     * Null or empty input returns null. Text that is not a JSON object is not lost:
     * parseJsonObject yields null, the inner toMap returns null, and the finally block wraps the
     * raw text. For example, "hello" gives {ext=hello}.
     */
    public static Map<String, Object> toMap(String json) {
        Map<String, Object> result = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                result = toMap(JsonParser.parseJsonObject(json));
            } catch (JSONException e) {
                HotfixLogger.debug("getMapFromJsonString exception =" + e.getMessage());
            } finally {
                // Runs after both a null parse and a thrown JSONException, so any non-empty input
                // yields a non-null map.
                if (result == null) {
                    result = new HashMap<>(1);
                    result.put("ext", json);
                }
            }
        }
        return result;
    }

    private static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(jsonObject.length());
        Iterator<String> keys = jsonObject.keys();
        Object value;
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null values stay as the JSONObject.NULL sentinel and are not turned into Java
            // null.
            value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            result.put(key, value);
        }
        return result;
    }

    private static List toList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        // Mirrors toMap for arrays, keeping elements in index order and converting nested arrays
        // and objects recursively.
        List result = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
                result.add(value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
                result.add(value);
            } else {
                result.add(value);
            }
        }
        return result;
    }

}
