package com.mivorio.dev516441.app480089;

final class Radio106775Closure16
    implements TrackInfoListener
{

    final Radio106775 outer;
    final AudioItem item;

    Radio106775Closure16(Radio106775 radio106775, AudioItem audioitem)
    {
        outer = radio106775;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio106775.access$5200(outer);
        outer.trackTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Radio106775.access$5000(outer);
        outer.showTrackInfo = true;
        Radio106775.access$5400(outer);
        outer.showDialog(2);
    }
}
