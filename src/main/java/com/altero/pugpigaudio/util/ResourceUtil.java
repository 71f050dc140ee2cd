/*
 * Looks up resource ids by name in the host app's package through PugpigAudioPlayer's context, so
 * init must run first; an unknown name yields 0.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

/**
 * The host app's resource ids, by name.
 */
public class ResourceUtil {
    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    private static int getIdentifier(String name, String type) {
        Context context = PugpigAudioPlayer.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
