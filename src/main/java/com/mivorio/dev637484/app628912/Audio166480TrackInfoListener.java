/*
 * Receives fetched track info, removes dialog 3, and fills the owner's fields before showing
 * dialog 2. The title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev637484.app628912;

final class Audio166480TrackInfoListener implements TrackInfoListener {
	final Audio166480 owner;
	final AudioItem item;

	Audio166480TrackInfoListener(Audio166480 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from an earlier track are
		// not shown.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		// Set before updateSeekBar so the controls reflect the open dialog.
		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
