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
		// Unlike the track-info callback, access$5500 runs here before the info fields are filled
		// and trackInfoReady is set.
		Audio471013.access$5300(outer);
		Audio471013.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio471013.access$5100(outer);

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
