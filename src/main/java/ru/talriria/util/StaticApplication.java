package ru.talriria.util;

import android.app.Application;
import android.content.Context;

/**
 * StaticApplication class: the app's Application, which keeps its context for the helpers and
 * sets up the settings and the logging.
 */
public class StaticApplication extends Application {
    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Config.setup();
        Logcat.setup();
    }

    public static Context getContext() {
        return sContext;
    }
}
