/*
 * Runnable that opens Radio106787's track-info dialog 2 from the AudioItem alone, with no tags: it
 * closes dialog 3, clears the previous item and task, then takes title and description from the
 * item.
 */
package com.mivorio.dev516441.app480089;

final class Radio106787TrackInfoFallback
	implements Runnable
{
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio106787.clearTrackInfoItem(this.radio);
    Radio106787.clearTrackInfoTask(this.radio);

    this.radio.trackInfoTitle = this.item.title;
    // Blank strings overwrite any tags left from the previous track.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio106787.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }

  Radio106787TrackInfoFallback(Radio106787 radio, AudioItem item)
  {
	this.radio = radio;
	this.item = item;
  }

  final Radio106787 radio;
  final AudioItem item;
}
