/*
 * TrackInfoListener callback that removes dialog 3, copies a TrackInfo result and the captured
 * AudioItem into Radio106774's track fields, and opens dialog 2. Title and description always come
 * from the item, and shoutcast is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106774TrackInfoListener implements TrackInfoListener {
		final AudioItem item;
		final Radio106774 radio;
		Radio106774TrackInfoListener(Radio106774 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
		    radio.removeDialog(3);
		    Radio106774.clearTrackInfoItem(radio);
		    radio.trackTitle = item.title;
		    // When the result is null, artist, album and year become empty strings, so the fields
		    // are not left null.
		    if (trackInfo != null) {
		        radio.trackArtist = trackInfo.artist;
		        radio.trackAlbum = trackInfo.album;
		        radio.trackYear = trackInfo.year;
		    }
		    else {
		        radio.trackArtist = "";
		        radio.trackAlbum = "";
		        radio.trackYear = "";
		    }
		    radio.trackShoutcast = "";
		    radio.trackDescription = item.description;
		    Radio106774.resetTrackInfoScroll(radio);
		    radio.showingTrackInfo = true;
		    // The task is cleared only after all fields are written, right before showDialog(2).
		    Radio106774.clearTrackInfoTask(radio);
		    radio.showDialog(2);
		}					        	
		}
