/*
 * Forwards AudioLoader's outcome for one tapped track to the page. It keeps the failed path for
 * the toast that onAudioLoaded shows when the result is null.
 */
package com.nordeto.musicofalbumtpain;

final class Audio472459LoadCallback implements AudioLoader.LoadCallback {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459LoadCallback(Audio472459 audio, AudioItem track)
    {
        outer = audio;
        item = track;
    }

    @Override
    public final void onLoaded(AudioResult audioResult)
    {
        // The item captured at tap time goes along, so the play intent carries that track's title.
        outer.onAudioLoaded(item, audioResult);
    }

    @Override
    public final void onError(String errorMessage, int errorReason)
    {
        // Only codes -3 and -1 record the path as loadErrorMessage. Any other code leaves loadErrorMessage
        // unchanged.
        if(errorReason == -3 || errorReason == -1)
            outer.loadErrorMessage = errorMessage;
    }
}
