/*
 * Subclasses implement doInBackground and return a TrackInfo or null. This base class forwards
 * that result to a single Callbacks instance from onPostExecute.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the callbacks on the main thread.
 * A failed fetch hands over null. After cancel(true) AsyncTask runs onCancelled instead of
 * onPostExecute, so the callbacks are not called.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface Callbacks {
        void getTrackInfo(TrackInfo info);
    }

    private final Callbacks callbacks;

    protected TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A task built with null callbacks runs but delivers nothing.
        if (this.callbacks != null) {
            this.callbacks.getTrackInfo(info);
        }
    }
}
