/*
 * Fills the owner's track info fields from the item and any track data, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev637484.app628912;

final class TrackInfoDisplay implements TrackInfoListener {
	
	final Audio158712 owner;
	final AudioItem item;
	
	TrackInfoDisplay(Audio158712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else {
			// A null track blanks artist, album and year, so values left from an earlier item are
			// not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.updateSeekBar();
		owner.showDialog(2);
	}
}
