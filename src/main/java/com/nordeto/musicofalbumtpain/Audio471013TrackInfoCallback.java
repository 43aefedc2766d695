/*
 * Handles a track-info result for one AudioItem. It closes dialog 3, ends the lookup, and copies
 * the item's title and description plus the result's artist, album and year into Audio471013's
 * info fields. It then marks the info ready and prepares and shows dialog 2.
 */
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
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.infoTitle = item.title;
		// A null result blanks artist, album and year instead of failing.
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
		outer.updateTrackInfoViews();

		outer.trackInfoReady = true;
		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
