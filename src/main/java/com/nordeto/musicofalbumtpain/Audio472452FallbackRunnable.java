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
		// Unlike the track-info callback, access$5500 runs here before the info fields are filled
		// and trackInfoReady is set.
		Audio472452.access$5300(outer);
		Audio472452.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio472452.access$5100(outer);

		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
