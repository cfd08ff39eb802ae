/*
 * Fills the Radio106712 track-info fields from a TrackInfo result and opens dialog 2 after
 * removing dialog 3. Title and description always come from the AudioItem; artist, album and year
 * come from the result, or are empty strings when it is null.
 */
package com.mivorio.dev516441.app480089;

final class Radio106712TrackInfoListener
implements TrackInfoListener
{
final Radio106712 radio;
final AudioItem item;

Radio106712TrackInfoListener(Radio106712 parent, AudioItem item)
{
this.radio = parent;
this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
this.radio.removeDialog(3);
Radio106712.clearTrackInfoItem(this.radio);
this.radio.trackInfoTitle = this.item.title;
if (trackInfo != null)
{
this.radio.trackInfoArtist = trackInfo.artist;
this.radio.trackInfoAlbum = trackInfo.album;
this.radio.trackInfoYear = trackInfo.year;
}
else
{
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
}
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.item.description;
Radio106712.resetTrackInfoScroll(this.radio);
this.radio.showingTrackInfo = true;
Radio106712.clearTrackInfoTask(this.radio);
this.radio.showDialog(2);
}
}
