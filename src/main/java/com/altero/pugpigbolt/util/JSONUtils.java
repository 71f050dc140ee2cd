/*
 * Lets callers add JSON fields without try blocks; a put that fails is dropped silently.
 */
package com.altero.pugpigbolt.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * A put that swallows the JSONException, which only a null key or a non-finite number raises.
     */
    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
