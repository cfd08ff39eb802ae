/*
 * Runnable that removes dialog 3, clears the pending item and task of Radio106712, and opens
 * dialog 2 showing only the item's title and description, with the other fields empty.
 */
package com.mivorio.dev516441.app480089;

final class Radio106712TrackInfoFallback
implements Runnable
{
final Radio106712 radio;
final AudioItem item;

Radio106712TrackInfoFallback(Radio106712 radio, AudioItem item)
{
this.radio = radio;
this.item = item;
}

@Override
public final void run()
{
this.radio.removeDialog(3);
Radio106712.clearTrackInfoItem(this.radio);
Radio106712.clearTrackInfoTask(this.radio);
this.radio.trackInfoTitle = this.item.title;
this.radio.trackInfoArtist = "";
this.radio.trackInfoAlbum = "";
this.radio.trackInfoYear = "";
this.radio.trackInfoShoutcast = "";
this.radio.trackInfoDescription = this.item.description;
Radio106712.resetTrackInfoScroll(this.radio);
this.radio.showingTrackInfo = true;
this.radio.showDialog(2);
}
}
