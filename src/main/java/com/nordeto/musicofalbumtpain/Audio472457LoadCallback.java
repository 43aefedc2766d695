package com.nordeto.musicofalbumtpain;

/**
 * The item is captured when the load starts, so each result is matched to the item that asked for
 * it.
 */
final class Audio472457LoadCallback implements AudioLoader.LoadCallback {

	Audio472457LoadCallback(Audio472457 audio, AudioItem itemToPost) {
		outer = audio;
		item = itemToPost;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		outer.onAudioLoaded(this.item, result);
	}

	Audio472457 outer;
	AudioItem item;

	@Override
	public final void onError(String filePath, int status) {
		// Only statuses -3 and -1 keep the file path
		switch (status) {
		// Any other status value leaves loadErrorMessage as it was, holding the path from the last -3
		// or -1.
		case -3:
		case -1:
			outer.loadErrorMessage = filePath;
			break;
		}
	}

}
