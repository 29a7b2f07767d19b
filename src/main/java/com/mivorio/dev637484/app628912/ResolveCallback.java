package com.mivorio.dev637484.app628912;

//-----------------------------------------------------------------------
//  Async tasking for getting track info from remote tracks (streams)
//-----------------------------------------------------------------------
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
	public final void onError(String error, int statusCode) {
		// Only status codes -3 and -1 keep the error text in owner.lastHtml. All other codes are
		// ignored.
		switch (statusCode) {
		case -3:
			// fall through
		case -1:
			owner.lastHtml = error;
		}
	}
}
