package ru.talriria.util;

import android.util.Log;

import java.io.File;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logcat class: routes java.util.logging output to the android log and can write the log
 * to a file
 */
public class Logcat {
    /**
     * Tag used for android log output
     */
    private static String sMetaTag = "talriria.app";

    /**
     * Collect a log from a device log files
     */
    public static final String LOGCAT_CALL = "logcat -b main";

    /**
     * Logcat process collecting data to a file
     */
    private static Subprocess sLogFileProcess = null;

    /**
     * A customized writer to generate text for log filters.
     */
    static class RecordFormatter extends Formatter {
        public RecordFormatter() {
            super();
        }

        @Override
        public String format(LogRecord r) {
            int lvl = getAndroidLevel(r.getLevel());
            String levelName = lvl < Logcat.LEVEL_NAMES.length ? Logcat.LEVEL_NAMES[lvl] : "ERROR";
            StringBuilder b = new StringBuilder();
            b.append(r.getLoggerName())
                    .append(":")
                    .append(levelName)
                    .append(" ")
                    .append(formatMessage(r))
                    .append("\n");
            if (r.getThrown() != null) {
                b.append(Log.getStackTraceString(r.getThrown()));
            }
            return b.toString();
        }
    }

    /**
     * Log handler, which prints Java util logging messages to android log.
     */
    static class AndroidLogHandler extends Handler {
        public AndroidLogHandler() {
        }

        @Override
        public void publish(LogRecord r) {
            int level = Logcat.getAndroidLevel(r.getLevel());
            String tag = Logcat.sMetaTag;
            try {
                if (Log.isLoggable(r.getLoggerName(), level)) {
                    String msg = getFormatter().format(r);
                    Log.println(level, tag, msg);
                }
            } catch (Exception ex) {
                System.err.println("Error logging: " + Logcat.sMetaTag + ": " + ex);
            }
        }

        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }
    }

    private static final Formatter FORMATTER = new RecordFormatter();
    private static final Handler HANDLER = new AndroidLogHandler();
    private static final String[] LEVEL_NAMES = new String[]{"DEBUG", "DEBUG", "DEBUG", "DEBUG", "INFO", "WARNING"};

    /**
     * Periodic "tick" heartbeat written to the android log
     */
    private static final Runnable sTickRunnable;
    private static final Periodic sTickPeriodic;

    /* * Initialization * */
    static {
        HANDLER.setFormatter(FORMATTER);
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(Level.ALL);
        Handler[] handlers = rootLogger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            rootLogger.removeHandler(handlers[i]);
        }
        rootLogger.addHandler(HANDLER);
        sTickRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("tick", "tick");
            }
        };
        sTickPeriodic = new Periodic(new android.os.Handler(android.os.Looper.getMainLooper()), 30000, sTickRunnable);
    }

    /* * Initialization * */
    public static void setup() {
        sMetaTag = Util.shortClassName(StaticApplication.getContext().getApplicationInfo().packageName);
    }

    /**
     * Construct.
     */
    public Logcat() {
    }

    public static String getMetaTag() {
        return sMetaTag;
    }

    /**
     * Map java.util.logging levels to android log priorities.
     */
    static int getAndroidLevel(Level julLevel) {
        int level = julLevel.intValue();
        if (level >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (level >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (level >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (level >= Level.FINE.intValue()) {
            //Level.CONFIG, Level.FINE
            return Log.DEBUG;
        } else {
            //Level.FINER, Level.FINEST
            return Log.VERBOSE;
        }
    }

    /**
     * Get a Logger for a given loggerName.
     *
     * @param loggerName
     */
    public static Logger getLogger(String loggerName) {
        return Logger.getLogger(loggerName);
    }

    public static Logger getLogger(Object context) {
        return Logcat.getLogger(context.getClass().getSimpleName());
    }

    public static void logToFile() {
        if (sLogFileProcess == null) {
            // Crude remove of logcat processes, ignoring if they were running or not.
            Util.exec("pkill", "logcat");
            Util.exec("busybox", "pkill", "logcat");
            // Clear the log buffer, then write the log to a rotating file
            StringBuilder command = new StringBuilder();
            command.append(LOGCAT_CALL + " -c; ");
            command.append("exec " + LOGCAT_CALL + " -v time -s -n 200 ");
            command.append(" -f " + new File(Paths.getLogDir(), sMetaTag + ".log"));
            command.append(" -r " + 100 + " " + sMetaTag + ":I");

            sLogFileProcess = new Subprocess(
                    "logcat2f"
                    , command.toString()
                    , false
                    , 1000
                    , null);
        }
    }
}
