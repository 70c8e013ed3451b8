/*
 * Wraps org.json lookups that could otherwise throw.
 */
package com.netease.nimlib.util;

import org.json.JSONObject;

/**
 * Reads JSON values without checked exceptions.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * The int under the key, or 0 when it is missing or not a number.
     */
    public static int getInt(JSONObject json, String key) {
        // optInt also parses a numeric string such as "12" and cuts a double to its int part.
        return json.optInt(key);
    }
}
