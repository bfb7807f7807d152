/*
 * Takes file paths as task parameters, deletes them on a worker thread, and passes one combined
 * result to the callback on the main thread.
 */
package turtle.emo.onlinemusic.in;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, and reports on the main thread whether all went.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as done when delete succeeds or the file is already gone, so a missing
            // path doesn't fail the run. Any one failure makes the total false, but the loop still
            // tries the rest.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFileDeleted(success);
    }
}
