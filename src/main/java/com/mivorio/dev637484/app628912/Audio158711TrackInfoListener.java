package com.mivorio.dev637484.app628912;

final class Audio158711TrackInfoListener implements TrackInfoListener {

    final Audio158711 audio;
    final AudioItem item;

    Audio158711TrackInfoListener(Audio158711 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopRefreshIndicator();
        audio.trackInfoTitle = item.title;
        // A null result still opens the panel, with artist, album and year blanked so nothing from
        // an earlier track is shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before the panel and dialog are shown.
        audio.showingTrackInfo = true;
        audio.refreshPlaybackUi();
        audio.showDialog(2);
    }
}
