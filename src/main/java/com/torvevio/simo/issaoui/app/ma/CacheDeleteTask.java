/*
 * Deletes files on a background thread and reports one success flag to a callback on the main
 * thread.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public CacheDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A path whose delete fails, including one that is already gone, clears the flag, but
            // the loop still tries the rest; no paths at all reports true.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onComplete(success);
        }
    }
}
