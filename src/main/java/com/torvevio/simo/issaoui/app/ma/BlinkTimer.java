/*
 * Repeats a task on the main thread: the wrapped runnable runs the given one, then reposts itself
 * after intervalMillis for as long as running is true.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is true. The caller
 * starts it by posting blinkRunnable on handler and setting running, and stops it by removing
 * the callbacks and clearing running.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable blinkRunnable;
    public boolean running;
    public long intervalMillis = 500;

    public BlinkTimer(final Runnable runnable) {
        this.blinkRunnable = new Runnable() {
            public void run() {
                runnable.run();
                if (running) {
                    // this is the anonymous wrapper, so the repost repeats the whole tick, and
                    // intervalMillis is read again on every tick.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
