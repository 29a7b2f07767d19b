package com.mivorio.dev637484.app628912;

final class TrackInfoFallback implements Runnable {
	
	final Audio158712 owner;
	final AudioItem item;
	
	TrackInfoFallback(Audio158712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as TrackInfoDisplay without track data, but updateSeekBar runs here
		// before the fields are filled.
		owner.removeDialog(3);
		// Fall back to simple title display
		owner.hideRefreshProgress();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
