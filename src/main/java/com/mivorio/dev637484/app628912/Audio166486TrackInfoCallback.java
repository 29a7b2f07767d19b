/*
 * Receives looked-up details for an item and shows them in dialog 2 on the owner. When no details
 * arrive, it uses empty strings instead.
 */
package com.mivorio.dev637484.app628912;

final class Audio166486TrackInfoCallback implements TrackInfoListener {
    private final AudioItem item;
    private final Audio166486 owner;

    Audio166486TrackInfoCallback(Audio166486 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with only the item's title and description filled.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared in both branches, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
    }
}
