/*
 * Fills Radio106787's track-info fields when a tag look-up for one AudioItem finishes, then
 * replaces dialog 3 with dialog 2; title and description always come from the item.
 */
package com.mivorio.dev516441.app480089;

final class Radio106787TrackInfoListener
	implements TrackInfoListener
{
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {

		this.radio.removeDialog(3);
		Radio106787.clearTrackInfoItem(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null result, sent by StreamInfoTask when tags can't be read, blanks artist, album and
		// year.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
			}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio106787.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio106787.clearTrackInfoTask(this.radio);
		this.radio.showDialog(2);

    return;
  }

  Radio106787TrackInfoListener(Radio106787 radio, AudioItem item)
  {
	this.radio = radio;
	this.item = item;
  }

  final Radio106787 radio;
  final AudioItem item;
}
