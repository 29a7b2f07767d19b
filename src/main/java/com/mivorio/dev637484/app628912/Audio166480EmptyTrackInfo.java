/*
 * Fills the owner's track-info fields using only the item's title and description, with the other
 * fields blanked, after removing dialog 3 and refreshing the controls. It then shows dialog 2.
 */
package com.mivorio.dev637484.app628912;

final class Audio166480EmptyTrackInfo implements Runnable {
	final Audio166480 owner;
	final AudioItem item;

	Audio166480EmptyTrackInfo(Audio166480 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.updateSeekBar();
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
