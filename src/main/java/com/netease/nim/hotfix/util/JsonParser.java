/*
 * Parses a string into a JSONObject, returning null instead of throwing on malformed input.
 */
package com.netease.nim.hotfix.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static JSONObject parseJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
