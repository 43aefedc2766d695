package com.nordeto.musicofalbumtpain;

final class Audio472457TrackInfoCallback implements TrackInfoCallback {

	Audio472457 outer;
	AudioItem item;
	
	Audio472457TrackInfoCallback(Audio472457 audio, AudioItem track) {
		outer = audio;
		item = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackRef) {
		// Title and url always come from the item, so a null trackRef still fills those two
		// fields. trackInfoReady is set before prepareTrackInfoDialog so the views see it.
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.infoTitle = this.item.title;
		if (trackRef != null) {
			outer.infoArtist = trackRef.artist;
			outer.infoAlbum = trackRef.album;
			outer.infoYear = trackRef.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoUrl = this.item.url;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
