package com.mivorio.dev516441.app480089;

// One entry of the audio cache index: the local file of a track and its download/playback state.
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public final String key;
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * An empty name means no local file. Only items that are downloaded and have a name count as
	 * stored.
	 */
	public String fileName = "";
	public int progress;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * A new item on each call, so changes to it never reach other callers.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
