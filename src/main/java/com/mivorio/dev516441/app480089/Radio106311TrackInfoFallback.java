/*
 * Runnable that opens dialog 2 using only the item's own title and description, after removing
 * dialog 3 and clearing the pending track-info item and task.
 */
package com.mivorio.dev516441.app480089;

final class Radio106311TrackInfoFallback
  implements Runnable
{
  final Radio106311 radio;
  final AudioItem item;

  Radio106311TrackInfoFallback(Radio106311 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio106311.clearTrackInfoItem(this.radio);
    Radio106311.clearTrackInfoTask(this.radio);
    this.radio.infoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier lookup never show;
    // showingTrackInfo is set before showDialog(2).
    this.radio.infoArtist = "";
    this.radio.infoAlbum = "";
    this.radio.infoYear = "";
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    Radio106311.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
