package com.mivorio.dev516441.app480089;

final class RadioPlayerTrackRunnable implements Runnable
{
    final Radio106777 radio;
    final AudioItem item;

    RadioPlayerTrackRunnable(Radio106777 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio106777.access$5200(radio);
        Radio106777.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106777.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
