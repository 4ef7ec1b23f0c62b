package ru.talriria.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Config class: the interface to get and view key-value pairs of settings values, kept in the
 * app's shared preferences.
 */
public class Config {
    public static final String PREFS_NAME = "App.Config";

    private static SharedPreferences sPreferences = null;

    /* * Initialization * */
    public static void setup() {
        sPreferences = StaticApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /* * Bricks * */
    public static String get(String name) {
        return sPreferences.getString(name, "");
    }

    public static String get(String name, String defVal) {
        return sPreferences.getString(name, defVal);
    }

    /* * Listing * */
    public static String list() {
        return Util.mapToString(sPreferences.getAll());
    }
}
