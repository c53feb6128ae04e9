/*
 * Deletes the given paths on a background thread and passes one result to an optional callback on
 * the main thread: true only when every path is gone, a missing file counting as deleted.
 */
package com.ixlerel.dev380605.app968673;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the callback hears whether every one of them is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // The compound assignment still evaluates its right side, so every path is tried after
            // a failure.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
