/*
 * AsyncTask that tries to delete each path in the background and passes one combined result to an
 * optional callback on the main thread. An empty list of paths gives true.
 */
package com.ixlerel.dev636428.app798604;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every path
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteComplete(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// delete() also returns false for a missing file, so exists() is checked too. A path
			// that is already gone counts as success, and only a file still present makes the
			// result false.
			if (!file.delete() && file.exists()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onDeleteComplete(result);
		}
	}
}
