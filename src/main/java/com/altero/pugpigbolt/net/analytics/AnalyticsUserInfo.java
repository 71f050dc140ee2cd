/*
 * Implemented alongside Analytics; AnalyticsTest casts the MixPanel provider to it to set the user
 * id.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

/**
 * A provider that is told who the user is.
 */
public interface AnalyticsUserInfo {
    void setUserInfo(Map<String, String> userDimensions, Map<String, List<String>> userLists);
}
