package com.mivorio.dev516441.app480089;

final class Radio106771Closure16 implements TrackInfoListener {
	final Radio106771 radio;
	final AudioItem item;
	// --------------------------------------------------------------

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio106771.access$5200(radio);

		radio.itemTitle = item.title;
		if (trackInfo != null) {
			radio.trackTitle = trackInfo.title;
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
		} else {
			radio.trackTitle = "";
			radio.trackArtist = "";
			radio.trackAlbum = "";
		}
		radio.trackComment = "";
		radio.itemDescription = item.description;
		Radio106771.access$5000(radio);

		radio.trackInfoRequested = true;
		Radio106771.access$5400(radio);

		radio.showDialog(2);
	}
	// --------------------------------------------------------------

	Radio106771Closure16(Radio106771 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

}
