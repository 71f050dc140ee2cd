/*
 * Keeps the audio part's process-wide state in static fields that init fills: the application
 * context, the host's UI listener and a Preferences wrapper. init must run before play or any
 * getter is used, because until then they see null. play copies the items into an ArrayList, which
 * is Serializable, and starts AudioPlayerService in the foreground with the list as an extra.
 */
package com.altero.pugpigaudio.domain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio part's entry point, set up once by the host app with its context and its UI events.
 */
public class PugpigAudioPlayer {

    /**
     * What the host app does for the audio player's UI.
     */
    public interface UIEventListener {
        void onOpenAudioPlayer(Context context);

        Drawable getFallbackNowPlayingMiniImage();

        void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment);
    }

    /**
     * Wraps a private preferences file and writes with apply, which saves in the background. On
     * read, the defaults mean the mini player shows unless it was turned off, and it counts as not
     * yet shown.
     */
    public static class Preferences {
        private static final String SHOW_MINI_PLAYER = "showMiniPlayer";
        private static final String HAS_SHOWN_MINI_PLAYER = "hasShownMiniPlayer";
        private final SharedPreferences preferences;

        Preferences(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public boolean showMiniPlayer() {
            return preferences.getBoolean(SHOW_MINI_PLAYER, true);
        }

        public void setMiniPLayerVisibilityPreference(boolean show) {
            preferences.edit().putBoolean(SHOW_MINI_PLAYER, show).apply();
        }

        public boolean hasShownMiniPlayer() {
            return preferences.getBoolean(HAS_SHOWN_MINI_PLAYER, false);
        }

        public void setHasShownMiniPlayer(boolean shown) {
            preferences.edit().putBoolean(HAS_SHOWN_MINI_PLAYER, shown).apply();
        }
    }

    private static Context context;
    private static UIEventListener uiEventListener;
    private static Preferences preferences;

    public static void init(Context context, UIEventListener uiEventListener) {
        // Holds the application context, not the caller's, so an Activity passed in is not kept
        // alive by this static field.
        PugpigAudioPlayer.context = context.getApplicationContext();
        PugpigAudioPlayer.uiEventListener = uiEventListener;
        preferences = new Preferences(context.getSharedPreferences("PugpigAudioPlayer", Context.MODE_PRIVATE));
    }

    public static Context getContext() {
        return context;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    /**
     * Hands the items to the playback service, which plays them from the first, and turns the mini
     * player back on.
     */
    public static void play(List<AudioItem> items) {
        // Setting the preference first means a mini player that the user dismissed reappears when
        // new audio plays.
        preferences.setMiniPLayerVisibilityPreference(true);
        Util.startForegroundService(context, new Intent(context, AudioPlayerService.class)
                .putExtra(AudioPlayerService.EXTRA_MEDIA, new ArrayList<>(items)));
    }
}
