/*
 * Exposes one static SharedPreferences field to the whole app; it stays null until App.onCreate
 * assigns it.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

/**
 * The app's settings, set by App before anything reads them.
 */
public class UserDefaults {
    public static SharedPreferences settings;
}
