package com.nordeto.musicofalbumtpain;

/**
 * Load callback bound to one AudioItem. The result is forwarded together with that item.
 */
final class Audio472461$16
        implements AudioLoader.LoadCallback
{
    final Audio472461 audio;
    final AudioItem item;

    Audio472461$16(Audio472461 audio472461, AudioItem audioitem)
    {
        audio = audio472461;
        item = audioitem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        Audio472461.access$3300(audio, item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only error codes -1 and -3 keep the message
        switch (i)
        {
            case -2:
            case 0:
            case 1:
            case 2:
            default:
                break;

            case -1:
            case -3:
                audio.loadErrorMessage = s;
                break;
        }
    }
}
