package com.nordeto.musicofalbumtpain;

final class Audio471013FallbackRunnable implements Runnable {

	private final Audio471013 outer;
	private final AudioItem item;

	Audio471013FallbackRunnable(Audio471013 actxt, AudioItem item) {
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
