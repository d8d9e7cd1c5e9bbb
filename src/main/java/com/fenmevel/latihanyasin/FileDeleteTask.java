package com.fenmevel.latihanyasin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread and reports on the main
 * thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A missing file or a failed delete yields false rather than
        // an exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the listener may touch views.
        listener.onDeleted(success);
    }
}
