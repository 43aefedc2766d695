/*
 * Runs on the UI thread with the tags read from a fully cached file. It copies artist, album and
 * genre, plus the item's title and description, into the page, composes the text and shows dialog
 * 2.
 */
package com.nordeto.musicofalbumtpain;

final class
        Audio472455TrackInfoCallback
        implements TrackInfoCallback {
    Audio472455TrackInfoCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
     * genre as empty strings rather than null, so the views never get null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            // These values may themselves be null; updateTrackInfoViews skips null and empty ones.
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoReady = true;
        // Dropping dialog 2 after the fields are set still forces showDialog to rebuild it with
        // this track's title and text.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio472455 audio;
    final AudioItem item;
}
