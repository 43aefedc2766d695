package com.nordeto.musicofalbumtpain;

final class Audio472452FallbackRunnable implements Runnable {

	private final Audio472452 outer;
	private final AudioItem item;

	Audio472452FallbackRunnable(Audio472452 actxt, AudioItem item) {
		this.outer = actxt;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Unlike the track-info callback, prepareTrackInfoDialog runs here before the info fields
		// are filled and trackInfoReady is set.
		outer.finishTrackInfoLookup();
		outer.prepareTrackInfoDialog();

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
