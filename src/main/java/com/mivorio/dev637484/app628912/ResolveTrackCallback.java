package com.mivorio.dev637484.app628912;

final class ResolveTrackCallback implements OnlineTrackInfoTask.Callback {
    final private Audio158713 owner;
    final private AudioItem item;
    ResolveTrackCallback(Audio158713 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NO_STATUS_PAGE and ERROR_CONNECTION store the url in lastErrorPage. Both fall
        // through to the return, and all other codes are ignored.
        switch (code) {
            case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
            case OnlineTrackInfoTask.ERROR_CONNECTION:
                owner.lastErrorPage = url;
            default:
                return;
        }
    }
}
