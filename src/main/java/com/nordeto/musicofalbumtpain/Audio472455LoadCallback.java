/*
 * Binds one tapped track to the page, so that AudioLoader's result reaches onAudioLoaded with the
 * right item. It also records the failed resource name for the error toast.
 */
package com.nordeto.musicofalbumtpain;

final class
        Audio472455LoadCallback
        implements AudioLoader.LoadCallback {
    Audio472455LoadCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // A null result makes onAudioLoaded toast loadErrorMessage instead of starting playback.
        audio.onAudioLoaded(item, result);
    }

    @Override
    public final void onError(String resourceName, int resourceType) {
        // Only resource types -3 and -1 record the failed name. Any other type is ignored and
        // leaves loadErrorMessage unchanged.
        if (resourceType == -3) {
            audio.loadErrorMessage = resourceName;
        } else if (resourceType == -1) {
            audio.loadErrorMessage = resourceName;
        }
    }

    final Audio472455 audio;
    final AudioItem item;
}
