/*
 * Holds the artist, album and year tags of one track, read by from(); a field stays null when its
 * tag is missing.
 */
package com.mivorio.dev516441.app480089;

import android.media.MediaMetadataRetriever;

/** Tags read from an audio file. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	static TrackInfo from(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// With no year tag, the date's first four characters stand in, e.g. "2019-05-21" gives
		// "2019"; shorter dates leave year null.
		if (info.year == null) {
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (date != null && date.length() >= 4) {
				info.year = date.substring(0, 4);
			}
		}
		return info;
	}
}
