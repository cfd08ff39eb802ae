package com.mivorio.dev516441.app480089;

final class Radio106711Closure16 implements TrackInfoListener {
    private final Radio106711 radio ;
    private final AudioItem item ;

    Radio106711Closure16 (Radio106711 radio, AudioItem item) {
        this.radio = radio ;
        this.item = item ;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio106711.access$5200(radio);

        radio.itemName = item.name;

        if (trackInfo != null) {
            radio.infoTitle = trackInfo.title;
            radio.infoSubtitle = trackInfo.subtitle;
            radio.infoDetail = trackInfo.detail;
        } else {
            radio.infoTitle = "";
            radio.infoSubtitle = "";
            radio.infoDetail = "";
        }

        radio.itemNote = "";
        radio.itemUrl = item.url;
        Radio106711.access$5000(radio);

        radio.showingTrackInfo = true;
        Radio106711.access$5400(radio);

        radio.showDialog(2);
    }
}
