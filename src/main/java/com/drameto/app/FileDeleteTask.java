/*
 * Deletes the given paths on a background thread and hands the overall result to an optional
 * callback on the main thread.
 */
package com.drameto.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Each path is tried even after an earlier delete fails. The result is true only when
            // every delete succeeded, and it is true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
