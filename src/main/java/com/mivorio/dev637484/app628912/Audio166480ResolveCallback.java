package com.mivorio.dev637484.app628912;

final class Audio166480ResolveCallback implements OnlineTrackInfoTask.Callback {
	final Audio166480 owner;
	final AudioItem item;

	Audio166480ResolveCallback(Audio166480 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// on result
	@Override
	public final void onTrackResolved(ResolvedTrack result) {
		owner.showTrackInfo(item, result);
	}

	// on error: keep the bad html for some error codes
	@Override
	public final void onError(String lastBadHtml, int error) {
		// Only error codes -3 and -1 keep the html. Other codes leave lastBadHtml unchanged.
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = lastBadHtml;
				break;
		}
	}
}
