package com.nordeto.musicofalbumtpain;

final class Audio472459$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio472459 this$0;

    Audio472459$17(Audio472459 Audio472459, AudioItem AudioItem)
    {
        this$0 = Audio472459;
        item = AudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audio472459.access$5300(this$0);
        this$0.infoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if(trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audio472459.access$5100(this$0);
        // trackInfoReady is set only after every info field is filled, and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audio472459.access$5500(this$0);
        this$0.showDialog(2);
    }
}
