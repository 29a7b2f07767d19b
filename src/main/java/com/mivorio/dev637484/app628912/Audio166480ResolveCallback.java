package com.mivorio.dev637484.app628912;

final class Audio166480ResolveCallback implements OnlineTrackInfoTask.Callback {
	final Audio166480 owner;
	final AudioItem item;

	Audio166480ResolveCallback(Audio166480 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only a missing status page or a failed connection keeps the stream's url. Other codes leave
		// lastBadHtml unchanged.
		switch (code) {
			case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
			case OnlineTrackInfoTask.ERROR_CONNECTION:
				owner.lastBadHtml = url;
				break;
		}
	}
}
