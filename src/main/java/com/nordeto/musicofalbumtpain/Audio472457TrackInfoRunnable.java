package com.nordeto.musicofalbumtpain;

final class Audio472457TrackInfoRunnable implements Runnable {

	Audio472457 outer;
	AudioItem item;
	
	Audio472457TrackInfoRunnable(Audio472457 audio, AudioItem track) {
		outer = audio;
		item = track;
	}

	@Override
	public final void run() {
		// Unlike Audio472457TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are
		// filled and before trackInfoReady is set.
		outer.removeDialog(3);
		outer.finishTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = this.item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = this.item.url;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

}
