/*
 * Deletes a batch of files off the main thread with AsyncTask and gives one combined result back
 * on the main thread.
 */
package com.nordeto.musicofalbumtpain;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes its files in the background and tells the listener, on the main thread, whether every
 * one of them is gone.
 */
class FileOperationTask extends AsyncTask<String, Void, Boolean> {

	interface Listener {
		void onComplete(boolean success);
	}

	private final Listener listener;

	FileOperationTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that doesn't exist counts as deleted. One failed delete makes the result
			// false, but the remaining paths are still tried.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}
}
