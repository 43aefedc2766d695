/*
 * Forwards loader results for one AudioItem to Audio471013. Success calls onAudioLoaded with that
 * item; an error stores its message in loadErrorMessage only for reasons -3 and -1, and other
 * reasons are dropped.
 */
package com.nordeto.musicofalbumtpain;

final class Audio471013LoadCallback implements AudioLoader.LoadCallback {

	private final Audio471013 outer;
	private final AudioItem item;
	
	Audio471013LoadCallback(Audio471013 actxt, AudioItem item) {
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
