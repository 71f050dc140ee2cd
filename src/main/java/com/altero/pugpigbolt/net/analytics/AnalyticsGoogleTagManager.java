package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;

/**
 * Every method does nothing and the config is never read, so events routed here are dropped.
 */
public class AnalyticsGoogleTagManager implements Analytics {
    public AnalyticsGoogleTagManager(JSONObject config) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
    }

    @Override
    public void sendEvent(final String eventName, String eventCategory, AnalyticsParam analyticsParams, Map<String, String> dimensions) {
    }
}
