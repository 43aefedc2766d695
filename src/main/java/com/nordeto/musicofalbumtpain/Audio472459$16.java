package com.nordeto.musicofalbumtpain;

final class Audio472459$16 implements AudioLoader.LoadCallback {
    final AudioItem item;
    final Audio472459 this$0;

    Audio472459$16(Audio472459 Audio472459, AudioItem AudioItem)
    {
        this$0 = Audio472459;
        item = AudioItem;
    }

    @Override
    public final void onLoaded(AudioResult audioResult)
    {
        Audio472459.access$3300(this$0, item, audioResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the path as loadErrorMessage. Any other code leaves loadErrorMessage
        // unchanged.
        if(i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }
}
