/*
 * Providers receive screens and events with a dimension map; setEnabled switches forwarding, which
 * AnalyticsTest checks for both providers.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * An analytics provider: the app hands it screens and events.
 */
public interface Analytics {
    void setEnabled(boolean enabled);

    void setScreen(Activity activity, String screenName, Map<String, String> dimensions);

    void sendEvent(String eventName, String eventCategory, AnalyticsParam analyticsParams, Map<String, String> dimensions);
}
