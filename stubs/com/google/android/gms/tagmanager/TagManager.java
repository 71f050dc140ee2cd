/*
 * Stand-in for Tag Manager's client, which is not served here: one data layer per process. No
 * container is loaded and nothing is sent anywhere.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {
    private static TagManager instance;
    private final DataLayer dataLayer = new DataLayer();

    /**
     * The context is ignored here, and a single instance serves every caller.
     */
    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /**
     * Does nothing here, whereas the real method starts loading the container and returns a
     * pending result.
     */
    public void loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
    }
}
