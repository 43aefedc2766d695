/*
 * Runs on the UI thread when there is no cache service or the download is incomplete. It fills
 * this page's info fields from the item alone and shows dialog 2.
 */
package com.nordeto.musicofalbumtpain;

final class Audio472459FallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459FallbackRunnable(Audio472459 audio, AudioItem track)
    {
        outer = audio;
        item = track;
    }

    @Override
    public final void run()
    {
        // This shows the same info as a track info result would, but with only the title and url
        // known.
        outer.removeDialog(3);
        outer.finishTrackInfoLookup();
        // Unlike the track info callback, prepareTrackInfoDialog runs here before the fields are
        // filled.
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        // Genre and description stay as finishTrackInfoLookup left them, empty.
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfoViews();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
