/*
 * Handed to runOnUiThread by showTrackInfo once tags are read from a fully cached file, possibly
 * as null. It fills artist, album and genre from the tags, and title and description from the
 * item.
 */
package com.nordeto.musicofalbumtpain;

/**
 * Fills the track-info fields for one item, then closes dialog 3 and shows dialog 2. The fields
 * are set before showDialog so they are in place when it runs.
 */
final class Audio472461TrackInfoCallback
        implements TrackInfoCallback
{

    final Audio472461 audio;
    final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 audio472461, AudioItem audioitem)
    {
        audio = audio472461;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // Clearing first empties year and url, which this page never fills. It also keeps dialog 2
        // from being built mid-update.
        audio.finishTrackInfoLookup();
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.trackInfoReady = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
