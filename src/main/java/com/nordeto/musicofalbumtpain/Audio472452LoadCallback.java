/*
 * Passes loader results for one AudioItem to Audio472452. Success calls onAudioLoaded with that
 * item; errors set loadErrorMessage only for reasons -3 and -1, and other reasons have no effect.
 */
package com.nordeto.musicofalbumtpain;

final class Audio472452LoadCallback implements AudioLoader.LoadCallback {

	private final Audio472452 outer;
	private final AudioItem item;
	
	Audio472452LoadCallback(Audio472452 actxt, AudioItem item) {
		this.outer = actxt;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(AudioResult result) {
		this.outer.onAudioLoaded(this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorReason) {
		switch (errorReason) {
		case -3:
		case -1:
			outer.loadErrorMessage = errorMessage;
			break;
		}
	}
}
