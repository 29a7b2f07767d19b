/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast left as empty strings, then updates the views and shows dialog 2 once dialog
 * 3 is removed.
 */
package com.mivorio.dev637484.app628912;

final class Audio158711EmptyTrackInfo implements Runnable {

    final Audio158711 owner;
    final AudioItem item;

    Audio158711EmptyTrackInfo(Audio158711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        // The playback UI is refreshed before the fields change, not at the end.
        owner.refreshPlaybackUi();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
