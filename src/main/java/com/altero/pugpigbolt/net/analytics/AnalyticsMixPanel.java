/*
 * Sends analytics events, screens and user identity to Mixpanel using the token from its config. A
 * screen becomes an event named "setScreen" with the screen name as its param. An event's
 * category, param and dimensions become properties, with dimension keys shortened through
 * Dimension.shortDimensionFor. When the app context is an Application, it also registers for
 * activity callbacks and flushes Mixpanel each time an activity is destroyed.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel implements Application.ActivityLifecycleCallbacks, Analytics, AnalyticsUserInfo {
    private MixpanelAPI mixpanel;

    public AnalyticsMixPanel(JSONObject providerObject) {
        // With no config, mixpanel stays null, and every method here then does nothing.
        if (providerObject == null) {
            App.getLog().i("MixPanel - No AnalyticsMixPanel object in config.plist");
            return;
        }

        final String token = providerObject.optString("token");
        // A missing logging flag counts as false, which keeps Mixpanel's own logging at WARN.
        final boolean logEnabled = providerObject.optBoolean("logging");

        MPLog.setLevel(logEnabled ? android.util.Log.VERBOSE : android.util.Log.WARN);
        mixpanel = MixpanelAPI.getInstance(App.getContext(), token);

        // Ties both event tracking and the people profile to the same current distinct id.
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        if (App.getContext() instanceof Application) {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void sendEvent(String eventAction, String eventCategory, AnalyticsParam analyticsParams, Map<String, String> dimensions) {
        if (mixpanel == null) return;
        JSONObject props = props(eventCategory, analyticsParams.value, dimensions);
        mixpanel.track(eventAction, props);
        // After the logout event is tracked, reset() clears the identity so later events are not
        // linked to the user who logged out.
        if ("BoltLogout".equals(eventAction)) {
            mixpanel.reset();
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        sendEvent("setScreen", null, new AnalyticsParam(screenName), dimensions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mixpanel != null) {
            // Queued events are flushed before tracking is opted in or out.
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            }
            else {
                mixpanel.optOutTracking();
            }
        }
    }

    /**
     * An empty or null param or category is left out. For example, setScreen passes a null
     * category, so a screen sends only its param and dimensions.
     */
    private JSONObject props(String eventCategory, String eventParam, Map<String, String> dimensions) {
        JSONObject result = new JSONObject();
        if (!TextUtils.isEmpty(eventParam)) {
            JSONUtils.put(result, "param", eventParam);
        }
        if (!TextUtils.isEmpty(eventCategory)) {
            JSONUtils.put(result, "category", eventCategory);
        }

        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            JSONUtils.put(result, Dimension.shortDimensionFor(entry.getKey()), entry.getValue());
        }

        return result;
    }

    @Override
    public void setUserInfo(Map<String,String> userDimensions, Map<String, List<String>> userLists) {
        if (mixpanel == null) return;
        String userID = UserDimension.userID(userDimensions);
        // Re-identifies only for a non-null id that differs from the current one, and records it
        // on the people profile as "User ID".
        if (userID != null && ! TextUtils.equals(userID, mixpanel.getDistinctId())) {
            mixpanel.identify(userID);
            mixpanel.getPeople().set("User ID", userID);
            App.getLog().i("Mixpanel explicit identity: %s", userID);
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    /**
     * mixpanel cannot be null here, because the callbacks are registered only after it has been
     * created.
     */
    @Override public void onActivityDestroyed(Activity activity) { mixpanel.flush(); }
}
