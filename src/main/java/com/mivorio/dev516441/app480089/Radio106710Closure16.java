package com.mivorio.dev516441.app480089;

final class Radio106710Closure16 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio106710.access$5200(this.radio);
        radio.infoTitle = item.title;
        if (null != trackInfo) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        Radio106710.access$5000(this.radio);
        radio.showingTrackInfo = true;
        Radio106710.access$5400(this.radio);
        radio.showDialog(2);
    }

    final Radio106710 radio ;
    final AudioItem item;

    Radio106710Closure16(Radio106710 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
