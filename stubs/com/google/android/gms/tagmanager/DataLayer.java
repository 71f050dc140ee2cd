/*
 * Stand-in for Tag Manager's data layer: it keeps what is pushed, the newest value of each key.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    private final Map<String, Object> model = new HashMap<>();

    public synchronized void push(Map<String, Object> update) {
        model.putAll(update);
    }

    /**
     * Looks the key up only as given, whereas the real data layer reads dotted keys through nested
     * maps.
     */
    public synchronized Object get(String key) {
        return model.get(key);
    }

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // An odd trailing argument is silently dropped here; the real mapOf throws
        // IllegalArgumentException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }
}
