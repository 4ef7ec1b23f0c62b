/*
 * Runs a task on a handler's thread repeatedly: the first run comes interval ms after
 * construction, and each run schedules the next interval ms after it ends, so the period grows by
 * the task's duration.
 */
package ru.talriria.util;

import android.os.Handler;

/**
 * Periodic class: runs a task on a handler's thread every interval ms, from construction on.
 */
public class Periodic implements Runnable {
    private final Handler mHandler;
    private final Runnable mTask;
    private volatile int mInterval;

    public Periodic(Handler handler, int interval, Runnable task) {
        mHandler = handler;
        mInterval = interval;
        mTask = task;
        mHandler.postDelayed(this, interval);
    }

    public void setInterval(int interval) {
        mInterval = interval;
        // Removing the pending run restarts the wait from now.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, interval);
    }

    @Override
    public void run() {
        try {
            mTask.run();
        } finally {
            // In finally, so a throwing task still reschedules itself.
            mHandler.postDelayed(this, mInterval);
        }
    }
}
