/*
 * Keeps a shell command alive on a daemon thread started by the constructor: it runs the command
 * through su or sh, hands each output line to the listener on that thread, and after the process
 * ends or fails waits restartDelay ms and starts it again. There is no way to stop it.
 */
package ru.talriria.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Subprocess class: keeps a shell command running on its own thread, starting it again
 * restartDelay ms after it ends. Its output lines go to the listener, if any.
 */
public class Subprocess {
    private static final Logger LOGGER = Logcat.getLogger("Subprocess");

    public interface Listener {
        void onLine(String name, String line);
    }

    private final String mName;
    private final String mCommand;
    private final boolean mAsRoot;
    private final int mRestartDelay;
    private final Listener mListener;

    public Subprocess(String name, String command, boolean asRoot, int restartDelay, Listener listener) {
        mName = name;
        mCommand = command;
        mAsRoot = asRoot;
        mRestartDelay = restartDelay;
        mListener = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepRunning();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void keepRunning() {
        while (true) {
            try {
                // Standard error is merged into the output so one reader drains both streams and
                // the process cannot stall on a full error pipe.
                Process p = new ProcessBuilder(mAsRoot ? "su" : "sh", "-c", mCommand)
                        .redirectErrorStream(true)
                        .start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
                String line;
                // Ends when the process closes its output, usually as it exits.
                while ((line = reader.readLine()) != null) {
                    if (mListener != null)
                        mListener.onLine(mName, line);
                }
                Util.close(reader);
                // waitFor gives the exit code once the output is drained.
                LOGGER.warning(mName + " exited: " + p.waitFor());
            } catch (Exception e) {
                // A failure to start or read is logged and retried like a normal exit.
                LOGGER.warning(mName + " failed: " + e);
            }
            Util.sleep(mRestartDelay);
        }
    }
}
