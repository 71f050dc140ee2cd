/*
 * Names the user id key, which Dimension's table also uses, and reads it from a map.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.Map;

public class UserDimension {
    public static final String USER_ID = "UserID";

    /**
     * The user id entry of the user dimensions, null when absent.
     */
    public static String userID(Map<String, String> userDimensions) {
        return userDimensions.get(USER_ID);
    }
}
