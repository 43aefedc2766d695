package com.nordeto.musicofalbumtpain;

final class Audio471013TrackInfoCallback implements TrackInfoCallback {

	private final Audio471013 outer;
	private final AudioItem item;
	
	Audio471013TrackInfoCallback(Audio471013 actxt, AudioItem item) {
		this.outer = actxt;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// removeDialog discards dialog 3 entirely, so it is rebuilt the next time it is shown.
		outer.removeDialog(3);
		Audio471013.access$5300(outer);
		outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty. The comment field is always
		// cleared.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio471013.access$5100(outer);

		outer.trackInfoReady = true;
		Audio471013.access$5500(outer);

		outer.showDialog(2);
	}
}
