/*
 * onCreate fills the static fields the rest of the app reads, in order: settings, log, audio
 * player and then analytics. The analytics list comes from the config's AnalyticsProviders array,
 * and each provider takes the config object that has its own name. As the audio player's
 * UIEventListener, App opens MainActivity, supplies the fallback image and does nothing when the
 * mini player is created.
 */
package com.altero.pugpigbolt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsGoogleTagManager;
import com.altero.pugpigbolt.net.analytics.AnalyticsMixPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: creates the settings, the app's log, the audio player and the analytics providers
 * that the app's config (res/raw/config.json) names, and hosts the audio player's UI events.
 */
public class App extends Application implements PugpigAudioPlayer.UIEventListener {
    private static App context;
    private static Log log;
    private static Share share;
    /**
     * Refilled in onCreate; AnalyticsTest reads the providers by index, so their order follows the
     * config.
     */
    private static final List<Analytics> analytics = new ArrayList<>();

    /**
     * Hands out content: Uris for the app's own files, through the FileProvider of the manifest.
     */
    public static class Share {
        public Uri externalUriForURL(Uri url) {
            // The authority, package name plus .fileprovider, must match the manifest's
            // FileProvider; the file comes from the Uri's path.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(url.getPath()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        share = new Share();
        UserDefaults.settings = getSharedPreferences("UserDefaults", MODE_PRIVATE);
        // The log is created before the config is read, because readConfig and the provider loop
        // write warnings through it.
        log = new Log(this, "bolt", true);
        PugpigAudioPlayer.init(this, this);

        // Clearing first keeps providers from an earlier App instance out of the static list.
        analytics.clear();
        JSONObject config = readConfig();
        JSONArray providers = config.optJSONArray("AnalyticsProviders");
        // A missing array ends the loop at once, and unknown names are logged and skipped. For
        // example, ["MixPanel","GoogleTagManager"] puts MixPanel at index 0 and Tag Manager at 1.
        for (int i = 0; providers != null && i < providers.length(); i++) {
            String name = providers.optString(i);
            if ("MixPanel".equals(name)) {
                analytics.add(new AnalyticsMixPanel(config.optJSONObject(name)));
            } else if ("GoogleTagManager".equals(name)) {
                analytics.add(new AnalyticsGoogleTagManager(config.optJSONObject(name)));
            } else {
                log.w("Unknown analytics provider in config: %s", name);
            }
        }
    }

    private JSONObject readConfig() {
        try (Scanner in = new Scanner(getResources().openRawResource(R.raw.config), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // resource as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        } catch (JSONException e) {
            // Invalid JSON gives an empty config, which creates no analytics providers.
            log.w("Config unreadable: %s", e);
            return new JSONObject();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Log getLog() {
        return log;
    }

    public static Share getShare() {
        return share;
    }

    public static List<Analytics> getAnalytics() {
        return analytics;
    }

    public static String getBoltWebVersion() {
        return context.getString(R.string.bolt_web_version);
    }

    @Override
    public void onOpenAudioPlayer(Context context) {
        // The context may not be an Activity, so NEW_TASK is required; REORDER_TO_FRONT brings an
        // existing MainActivity forward.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Override
    public Drawable getFallbackNowPlayingMiniImage() {
        return ContextCompat.getDrawable(this, R.drawable.now_playing_fallback);
    }

    @Override
    public void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment) {
    }
}
