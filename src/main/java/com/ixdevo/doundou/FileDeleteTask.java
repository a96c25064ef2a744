/*
 * AsyncTask that deletes one file in the background and passes the result of File.delete to its
 * listener on the main thread.
 */
package com.ixdevo.doundou;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread and reports the result on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file and a failed delete both give false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
