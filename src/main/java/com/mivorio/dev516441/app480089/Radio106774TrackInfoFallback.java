/*
 * Runnable that sets Radio106774's track info to the AudioItem's title and description, with
 * artist, album, year and shoutcast as empty strings. It removes dialog 3 and clears the item and
 * task first, then resets the scroll and sets showingTrackInfo before calling showDialog(2).
 */
package com.mivorio.dev516441.app480089;

final class Radio106774TrackInfoFallback implements Runnable {
		final AudioItem item;
		final Radio106774 radio; 
		Radio106774TrackInfoFallback(Radio106774 radio, AudioItem item) { 
			this.radio = radio;
			this.item = item;
		}
		@Override
		public final void run() {
		    radio.removeDialog(3);
		    Radio106774.clearTrackInfoItem(radio);
		    Radio106774.clearTrackInfoTask(radio);
		    radio.trackTitle = item.title;
	        radio.trackArtist = "";
	        radio.trackAlbum = "";
	        radio.trackYear = "";
		    radio.trackShoutcast = "";
		    radio.trackDescription = item.description;
		    Radio106774.resetTrackInfoScroll(radio);
		    radio.showingTrackInfo = true;
		    radio.showDialog(2);
		}					        	
		}
