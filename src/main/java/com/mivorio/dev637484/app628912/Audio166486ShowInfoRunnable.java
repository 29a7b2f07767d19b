/*
 * Shows the track-info dialog for an item using only the item's own title and description. Artist,
 * album, year and shoutcast are reset to empty strings.
 */
package com.mivorio.dev637484.app628912;

final class Audio166486ShowInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio166486 owner;

    Audio166486ShowInfoRunnable(Audio166486 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.updateSeekBar();

        // All fields are assigned before prepareTrackInfoDialog and showDialog(2) run, so both see
        // this item's values and not leftovers.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
