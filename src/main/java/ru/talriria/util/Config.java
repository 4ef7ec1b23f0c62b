package ru.talriria.util;

import android.content.SharedPreferences;

/**
 * Config class: the interface to get and view key-value pairs of settings values, kept in the
 * app's shared preferences.
 */
public class Config {
    public static final String PREFS_NAME = "App.Config";

    private static SharedPreferences sPreferencies = null;

    /* * Initialization * */
    public static void setup() {
        sPreferencies = StaticApplication.getContext().getSharedPreferences(PREFS_NAME, 0);
    }

    /* * Bricks * */
    public static String get(String name) {
        return sPreferencies.getString(name, "");
    }

    public static String get(String name, String defVal) {
        return sPreferencies.getString(name, defVal);
    }

    /* * Listing * */
    public static String list() {
        return Util.mapToString(sPreferencies.getAll());
    }
}
