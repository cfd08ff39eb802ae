package com.mivorio.dev516441.app480089;

/**
 * Copies a track lookup result for one item into the activity's track fields, along with the
 * item's title and description, then replaces dialog 3 with dialog 2.
 */
final class Radio106701TrackInfoListener
  implements TrackInfoListener
{

  Radio106701TrackInfoListener(Radio106701 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio106701.clearTrackInfoItem(radio);
    radio.trackTitle = item.title;
    // A null trackInfo yields empty artist, album and year rather than nulls, and dialog 2 still
    // opens.
    if (trackInfo != null)
    {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio106701.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    // The task is cleared only after all fields are set, right before showDialog(2).
    Radio106701.clearTrackInfoTask(radio);
    radio.showDialog(2);
  }

  final Radio106701 radio;
  final AudioItem item;
}
