/*
 * Runs parts of the app's start under Robolectric: Config reading preference values, and Logcat
 * passing java.util.logging records to the Android log under tag api. It also checks that
 * Util.libExecFullPath finds lib<name>.so in the native library directory, and that logToFile
 * creates api.log in the log directory.
 */
package ru.talriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start as its manifest joins it: settings and logging. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void configReadsAppConfig() {
        Context context = StaticApplication.getContext();
        context.getSharedPreferences(Config.PREFS_NAME, 0).edit()
                .putString("port", "tcp:127.0.0.1:5555").putString("paper", "80").commit();
        assertEquals("tcp:127.0.0.1:5555", Config.get("port"));
        // A missing key gives an empty string, or the default when one is passed.
        assertEquals("", Config.get("missing"));
        assertEquals("def", Config.get("missing", "def"));
        // list writes key = value lines sorted by key: paper before port, though port was put
        // first.
        assertEquals("paper = 80\nport = tcp:127.0.0.1:5555\n", Config.list());
    }

    @Test
    public void recordsReachAndroidLogUnderAppTag() {
        assertEquals("api", Logcat.getMetaTag());
        // A warning reaches Log.WARN as logger name, colon, level, space, message and a newline.
        Logcat.getLogger("Kiosk").warning("paper low");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("api");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.WARN, last.type);
        assertEquals("Kiosk:WARNING paper low\n", last.msg);
        // SEVERE is written as ERROR, and {0} is filled from the parameters.
        Logcat.getLogger("Kiosk").log(Level.SEVERE, "paper {0}", new Object[] {"out"});
        // A throwable adds its class, message and stack trace after the text.
        Logcat.getLogger("Kiosk").log(Level.SEVERE, "jam", new IOException("sensor"));
        logs = ShadowLog.getLogsForTag("api");
        assertEquals("Kiosk:ERROR paper out\n", logs.get(logs.size() - 2).msg);
        assertTrue(logs.get(logs.size() - 1).msg, logs.get(logs.size() - 1).msg
                .startsWith("Kiosk:ERROR jam\njava.io.IOException: sensor\n\tat "));
    }

    @Test
    public void nativeExecutableFoundInLibDir() throws Exception {
        File dir = new File(StaticApplication.getContext().getFilesDir(), "lib");
        dir.mkdirs();
        StaticApplication.getContext().getApplicationInfo().nativeLibraryDir = dir.toString();
        assertTrue(new File(dir, "libtool.so").createNewFile());
        // tool resolves to libtool.so when that file exists; otherwise the name comes back
        // unchanged.
        assertEquals(new File(dir, "libtool.so").toString(), Util.libExecFullPath("tool"));
        assertEquals("other", Util.libExecFullPath("other"));
    }

    @Test
    public void logToFileStartsLogcatWritingTheFile() throws Exception {
        Logcat.logToFile();
        File log = new File(Paths.getLogDir(), "api.log");
        // Polls for up to 10 seconds, 100 ms at a time, because the file only appears some time
        // after logToFile returns.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.exists());
    }
}
