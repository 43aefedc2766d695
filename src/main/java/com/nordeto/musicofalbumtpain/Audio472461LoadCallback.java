/*
 * AudioLoader reports through this object. A success goes on to onAudioLoaded, and an error code
 * of -1 or -3 leaves its message in loadErrorMessage.
 */
package com.nordeto.musicofalbumtpain;

/**
 * Load callback bound to one AudioItem. The result is forwarded together with that item.
 */
final class Audio472461LoadCallback
        implements AudioLoader.LoadCallback
{
    final Audio472461 audio;
    final AudioItem item;

    Audio472461LoadCallback(Audio472461 audio472461, AudioItem audioitem)
    {
        audio = audio472461;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        audio.onAudioLoaded(item, audioresult);
    }

    @Override
    public final void onError(String errorMessage, int errorReason)
    {
        // only error codes -1 and -3 keep the message
        switch (errorReason)
        {
            // Although it is listed first, the default case only catches codes other than -1 and
            // -3, and those codes are ignored.
            default:
                break;

            case -1:
            case -3:
                audio.loadErrorMessage = errorMessage;
                break;
        }
    }
}
