/*
 * Handed to runOnUiThread by showTrackInfo when there is no cache service or the track isn't fully
 * downloaded, so no tags can be read.
 */
package com.nordeto.musicofalbumtpain;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * blank.
 */
final class Audio472461FallbackRunnable
        implements Runnable
{

    final Audio472461 audio;
    final AudioItem item;

    Audio472461FallbackRunnable(Audio472461 audio472461, AudioItem audioitem)
    {
        audio = audio472461;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.finishTrackInfoLookup();
        // Dialog 2 is dropped before the fields change. trackInfoReady only turns true once all of
        // them are set.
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
}
