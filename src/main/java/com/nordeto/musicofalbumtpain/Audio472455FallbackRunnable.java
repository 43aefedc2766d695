/*
 * Runs on the UI thread when there is no cache service or the track's download is incomplete. It
 * shows the info dialog built from the item alone.
 */
package com.nordeto.musicofalbumtpain;

final class
        Audio472455FallbackRunnable
        implements Runnable {
    Audio472455FallbackRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info: the title and description come from the item, and every other
     * field is an empty string before dialog 2 is shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Clearing also empties infoYear and infoUrl, which this runnable never sets. It also
        // drops trackInfoReady while the fields change.
        audio.finishTrackInfoLookup();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }

    final Audio472455 audio;
    final AudioItem item;
}
