package com.nordeto.musicofalbumtpain;

final class Audio472459$18 implements Runnable {
    final AudioItem item;
    final Audio472459 this$0;

    Audio472459$18(Audio472459 Audio472459, AudioItem AudioItem)
    {
        this$0 = Audio472459;
        item = AudioItem;
    }

    @Override
    public final void run()
    {
        // This shows the same info as a track info result would, but with only the title and url
        // known.
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        Audio472459.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        // Unlike the track info callback, access$5500 runs here before the fields are filled.
        Audio472459.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
