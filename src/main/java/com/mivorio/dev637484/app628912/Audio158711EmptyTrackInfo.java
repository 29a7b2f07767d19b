package com.mivorio.dev637484.app628912;

final class Audio158711EmptyTrackInfo implements Runnable {

    final Audio158711 audio;
    final AudioItem item;

    Audio158711EmptyTrackInfo(Audio158711 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopRefreshIndicator();
        audio.refreshPlaybackUi();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
