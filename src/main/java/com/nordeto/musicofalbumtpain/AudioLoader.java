/*
 * Resolves an AudioItem to an AudioResult through a callback. It checks the url first, then the
 * cache's complete flag, then the network state, and calls back before it returns.
 */
package com.nordeto.musicofalbumtpain;

import android.content.Context;

/**
 * Finds where a track plays from: its complete cached file, else its url when connected.
 */
final class AudioLoader {

	interface LoadCallback {
		/** The result is null when the track can't be played; onError comes first. */
		void onLoaded(AudioResult result);

		/** Reason -3: the track has no url. Reason -1: not cached and not connected. */
		void onError(String message, int reason);
	}

	private AudioLoader() {
	}

	/**
	 * A null cache, as before a page is bound to the cache service, counts as nothing cached.
	 */
	static void load(Context context, AudioCacheApi cache, AudioItem item, LoadCallback callback) {
		// A null url and an empty url both take this branch.
		if (item.url == null || item.url.isEmpty()) {
			callback.onError(context.getString(R.string.no_track_address), -3);
			callback.onLoaded(null);
		} else if (cache != null && cache.isComplete(item.url)) {
			callback.onLoaded(new AudioResult(cache.getFilePath(item.url)));
		} else {
			// init runs on every uncached load, so isConnected always asks a manager taken from
			// this context's application.
			ConnectivityCheck.init(context);
			if (ConnectivityCheck.isConnected()) {
				callback.onLoaded(new AudioResult(item.url));
			} else {
				callback.onError(context.getString(R.string.not_connected), -1);
				callback.onLoaded(null);
			}
		}
	}
}
