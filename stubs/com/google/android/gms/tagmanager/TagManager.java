/*
 * Stand-in for Tag Manager's client, which is not served here: one data layer per process, and the
 * id of the container that was asked for. Nothing is sent anywhere.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {
    private static TagManager instance;
    private final DataLayer dataLayer = new DataLayer();
    private String containerId;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        this.containerId = containerId;
    }
}
