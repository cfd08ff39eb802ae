package com.mivorio.dev516441.app480089;

/**
 * Runnable that removes dialog 3, clears the pending track-info item and task, and opens dialog 2
 * showing only the item's title and description.
 */
final class Radio106701TrackInfoFallback
  implements Runnable
{

  Radio106701TrackInfoFallback(Radio106701 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio106701.clearTrackInfoItem(radio);
    Radio106701.clearTrackInfoTask(radio);
    radio.trackTitle = item.title;
    // Empty artist, album, year and shoutcast keep stale values out; showingTrackInfo is set
    // before showDialog(2).
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio106701.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio106701 radio;
  final AudioItem item;
}
