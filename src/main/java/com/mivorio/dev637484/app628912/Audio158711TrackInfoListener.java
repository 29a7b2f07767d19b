/*
 * TrackInfoListener that removes dialog 3 and copies the item's title and description, plus
 * artist, album and year from the TrackInfo, into the owner's fields. It then refreshes the views
 * and playback UI and shows dialog 2.
 */
package com.mivorio.dev637484.app628912;

final class Audio158711TrackInfoListener implements TrackInfoListener {

    final Audio158711 owner;
    final AudioItem item;

    Audio158711TrackInfoListener(Audio158711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        owner.trackInfoTitle = item.title;
        // A null info means no metadata: the three fields become empty strings rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshPlaybackUi();
        owner.showDialog(2);
    }
}
