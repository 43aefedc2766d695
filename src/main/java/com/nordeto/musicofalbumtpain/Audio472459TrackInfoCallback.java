/*
 * Runs on the UI thread with the tags read from a fully cached file. It fills title, artist,
 * album, year and url on the page, composes the text and shows dialog 2.
 */
package com.nordeto.musicofalbumtpain;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio472459 outer;

    Audio472459TrackInfoCallback(Audio472459 audio, AudioItem track)
    {
        outer = audio;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        // Clearing first leaves genre and description empty, since this page never sets them.
        outer.finishTrackInfoLookup();
        outer.infoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.updateTrackInfoViews();
        // trackInfoReady is set only after every info field is filled, and before dialog 2 is shown.
        outer.trackInfoReady = true;
        // Removing dialog 2 here makes showDialog build it afresh with the new title and text.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
