/*
 * Takes a TrackInfo result, closes the progress indicators, and copies the item's title and
 * description plus the info's artist, album and year into Audio158713 before the track-info dialog
 * opens.
 */
package com.mivorio.dev637484.app628912;

final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio158713 owner;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio158713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio158713.PROGRESS_DIALOG_ID);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, since TrackInfo supplies no value for it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initStreamInfo();
        // All fields are set before the track-info dialog is shown so that it reads the current values.
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(Audio158713.TRACK_INFO_DIALOG_ID);
    }
}
