package com.taldenix.atifaslamsongs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports on it whether the file is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was absent or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, after the background delete.
        callback.onDeleteFinished(success);
    }
}
