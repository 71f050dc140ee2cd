/*
 * Maps long dimension names to the shorter keys that providers send, using a fixed static table.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's dimension names and the short keys that they are sent under.
 */
public class Dimension {
    private static final Map<String, String> shortNames = new HashMap<>();

    static {
        shortNames.put("EditionID", "eid");
        shortNames.put("EditionName", "ename");
        shortNames.put("StoryID", "sid");
        shortNames.put("StoryTitle", "stitle");
        shortNames.put(UserDimension.USER_ID, "uid");
    }

    /**
     * A name that is not in the table passes through unchanged.
     */
    public static String shortDimensionFor(String name) {
        // For example, StoryID becomes sid while Custom stays Custom, which is what AnalyticsTest
        // expects of Mixpanel.
        String shortName = shortNames.get(name);
        return shortName != null ? shortName : name;
    }
}
