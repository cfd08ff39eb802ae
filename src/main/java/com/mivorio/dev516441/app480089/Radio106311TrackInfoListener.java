/*
 * Takes a track lookup result for one item, fills the activity's info fields from it plus the
 * item's title and description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106311TrackInfoListener
  implements TrackInfoListener
{
  final Radio106311 radio;
  final AudioItem item;

  Radio106311TrackInfoListener(Radio106311 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio106311.clearTrackInfoItem(this.radio);
    this.radio.infoTitle = this.item.title;
    // A null trackInfo gives empty artist, album and year instead of nulls, so the dialog still
    // opens with the item's title and description.
    if (trackInfo != null)
    {
      this.radio.infoArtist = trackInfo.artist;
      this.radio.infoAlbum = trackInfo.album;
      this.radio.infoYear = trackInfo.year;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoAlbum = "";
      this.radio.infoYear = "";
    }
    this.radio.infoShoutcast = "";
    this.radio.infoDescription = this.item.description;
    Radio106311.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    // Here the task is cleared only after every field is filled, just before dialog 2 is shown.
    Radio106311.clearTrackInfoTask(this.radio);
    this.radio.showDialog(2);
  }
}
