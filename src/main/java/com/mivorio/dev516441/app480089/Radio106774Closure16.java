package com.mivorio.dev516441.app480089;

final class Radio106774Closure16 implements TrackInfoListener {
		final AudioItem item;
		final Radio106774 radio;
		Radio106774Closure16(Radio106774 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		    radio.removeDialog(3);
		    Radio106774.access$5200(radio);
		    radio.trackTitle = item.title;
		    if (trackInfo != null) {
		        radio.artistName = trackInfo.artist;
		        radio.albumName = trackInfo.album;
		        radio.trackExtra = trackInfo.extra;
		    }
		    else {
		        radio.artistName = "";
		        radio.albumName = "";
		        radio.trackExtra = "";
		    }
		    radio.streamUrl = "";
		    radio.trackImage = item.image;
		    Radio106774.access$5000(radio);
		    radio.infoReady = true;
		    Radio106774.access$5400(radio);
		    radio.showDialog(2);
		}					        	
		}
