/*
 * Holds the listener counts, stream status, bitrate and song title parsed from one comma-separated
 * status line, plus a shared all-zero instance for when nothing is known.
 */
package com.mivorio.dev516441.app480089;

/** A SHOUTcast v1 status page (7.html): CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
public class MediaResult {
	/**
	 * A single instance shared by every empty() caller, so a change to its public fields would
	 * show up for all of them.
	 */
	private static final MediaResult EMPTY = new MediaResult();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static MediaResult empty() {
		return EMPTY;
	}

	/** The page's fields, or null when they can't be read. */
	static MediaResult parse(String body) {
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,Artist, Song" gives
		// the title "Artist, Song".
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		MediaResult result = new MediaResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.songTitle = fields[6].trim();
		return result;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
