package com.nordeto.musicofalbumtpain;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * blank.
 */
final class Audio472461$18
        implements Runnable
{

    final Audio472461 audio;
    final AudioItem item;

    Audio472461$18(Audio472461 audio472461, AudioItem audioitem)
    {
        audio = audio472461;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio472461.access$5300(audio);
        Audio472461.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio472461.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
