/*
 * Uses only paths[0]; the result is File.delete's boolean, false when the file is missing or could
 * not be removed, and it is handed to the optional callback.
 */
package seven.jordanian.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null)
			callback.onComplete(deleted);
	}
}
