package com.mivorio.dev637484.app628912;

final class ResolveCallback implements OnlineTrackInfoTask.Callback {
	
	final Audio158712 owner;
	final AudioItem item;
	
	ResolveCallback(Audio158712 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the stream url in owner.lastBad7HtmlUrl. All other codes are
		// ignored.
		switch (code) {
		case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
			// fall through
		case OnlineTrackInfoTask.ERROR_CONNECTION:
			owner.lastBad7HtmlUrl = url;
		}
	}
}
