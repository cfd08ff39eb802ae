/*
 * Receives a finished track info lookup for one AudioItem and shows it on Radio106765. The steps
 * run in this order: remove dialog 3, clear the item, fill the trackInfo fields, clear the task,
 * then show dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106765TrackInfoListener implements TrackInfoListener {
  private final Radio106765                                       radio;
  private final AudioItem                                         item;
  Radio106765TrackInfoListener(final Radio106765 owner,final AudioItem audioItem)
  {
    radio=owner;
    item=audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    radio.removeDialog(3);
    Radio106765.clearTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;

    // A null TrackInfo gives empty artist, album and year rather than nulls. A non-null one is
    // copied field by field as it is, so a null inside it passes through.
    if (info!=null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {
      radio.trackInfoArtist="";
      radio.trackInfoAlbum="";
      radio.trackInfoYear="";
    }

    // Shoutcast is always blanked here, whatever the lookup returned.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio106765.resetTrackInfoScroll(radio);
    radio.showingTrackInfo =true;
    Radio106765.clearTrackInfoTask(radio);
    radio.showDialog(2);
  }
}
