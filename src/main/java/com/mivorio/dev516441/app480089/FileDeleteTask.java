package com.mivorio.dev516441.app480089;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and reports on the UI thread whether it is gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultCallback {
		void onResult(boolean result);
	}

	private final DeleteResultCallback callback;

	FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used, and at least one must be given.
		File file = new File(paths[0]);
		// delete() returns false for a file that is already gone, so a missing file also counts as
		// success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
