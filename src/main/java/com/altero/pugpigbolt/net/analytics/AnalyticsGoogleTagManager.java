/*
 * Sends app analytics to a Google Tag Manager container. The constructor loads the container named
 * in the config and keeps its data layer. Each screen or event call builds a map and pushes it
 * there together with the caller's dimensions.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Screens and events go to Tag Manager's data layer, as "openScreen" and the event's own name, with
 * their dimensions. Nothing is pushed while disabled.
 */
public class AnalyticsGoogleTagManager implements Analytics {
    private final DataLayer dataLayer;
    private boolean enabled = true;

    public AnalyticsGoogleTagManager(JSONObject config) {
        TagManager tagManager = TagManager.getInstance(App.getContext());
        // A null config or a missing key gives an empty id; this is only logged, and the load
        // below still goes ahead with it.
        String containerId = config != null ? config.optString("containerId") : "";
        if (containerId.isEmpty()) {
            App.getLog().i("GoogleTagManager - No containerId in config");
        }
        tagManager.loadContainerPreferNonDefault(containerId, 0);
        dataLayer = tagManager.getDataLayer();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        push(DataLayer.mapOf("event", "openScreen", "screenName", screenName), dimensions);
    }

    @Override
    public void sendEvent(final String eventName, String eventCategory, AnalyticsParam analyticsParams, Map<String, String> dimensions) {
        // analyticsParams is read directly, so it must not be null.
        push(DataLayer.mapOf("event", eventName, "category", eventCategory, "param", analyticsParams.value), dimensions);
    }

    private void push(Map<String, Object> values, Map<String, String> dimensions) {
        if (enabled) {
            // Dimensions are merged in last, so a dimension named event, screenName, category or
            // param replaces the built value.
            values.putAll(dimensions);
            dataLayer.push(values);
        }
    }
}
