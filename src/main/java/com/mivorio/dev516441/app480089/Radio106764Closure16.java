package com.mivorio.dev516441.app480089;

	final class Radio106764Closure16 implements TrackInfoListener {
		final Radio106764 radio;
		final AudioItem item;

		Radio106764Closure16(final Radio106764 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackDetails(final TrackInfo track) {
			radio.removeDialog(3);
			Radio106764.access$5200(radio);
			radio.itemTitle = item.title;
			if(track != null)
			{
				radio.trackArtist = track.artist;
				radio.trackAlbum = track.album;
				radio.trackYear = track.year;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.itemDescription = item.description;
			Radio106764.access$5000(radio);
			radio.trackInfoShown = true;
			Radio106764.access$5400(radio);
			radio.showDialog(2);
		}
	}
