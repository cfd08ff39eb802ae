package com.mivorio.dev516441.app480089;

final class Radio106775Closure17
    implements Runnable
{
    final Radio106775 outer;

    Radio106775Closure17(Radio106775 radio106775, final AudioItem item)
    {
        outer = radio106775;
        this.item = item;
    }
    private final AudioItem item;
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio106775.access$5200(outer);
        Radio106775.access$5400(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        Radio106775.access$5000(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }


}
