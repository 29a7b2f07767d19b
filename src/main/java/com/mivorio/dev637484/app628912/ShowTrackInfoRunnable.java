/*
 * Closes the progress dialog and refreshes the seek bar, then fills Audio158713's track-info
 * fields from the AudioItem alone. Artist, album, year and shoutcast are cleared, and the
 * track-info dialog is opened.
 */
package com.mivorio.dev637484.app628912;

final class ShowTrackInfoRunnable implements Runnable {
    final private Audio158713 owner;
    final private AudioItem item;

    ShowTrackInfoRunnable(Audio158713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio158713.PROGRESS_DIALOG_ID);
        owner.hideRefreshProgress();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initStreamInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio158713.TRACK_INFO_DIALOG_ID);
    }
}
