/*
 * Holds a track's fields as final public strings plus its type, and moves them through a Parcel.
 * Sameness comes in two kinds: areSame compares only type, uri and title, while equals also needs
 * description, artist, album and year. hashCode uses uri alone, which both kinds agree on.
 */
package com.mivorio.dev516441.app480089;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/*
 * One track of a playlist: an asset file, a remote audio file or a live stream.
 */
public final class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Shared instance returned by empty(); REMOTE with an empty uri, so isDownloadable is false
	 * for it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Two nulls count as the same and a single null does not; TextUtils.equals also treats two
	 * null fields as equal.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.type == b.type
			&& TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.REMOTE && !TextUtils.isEmpty(uri);
	}

	public boolean shouldShareUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return areSame(this, other) && TextUtils.equals(description, other.description)
			&& TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
			&& TextUtils.equals(year, other.year);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type is written as its name; CREATOR reads the fields in this same order and maps
		// the name back with valueOf.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
