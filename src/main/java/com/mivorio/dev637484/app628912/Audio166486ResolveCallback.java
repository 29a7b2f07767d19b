package com.mivorio.dev637484.app628912;

/**
 * Passes the result of an online lookup for one item back to its owner.
 */
final class Audio166486ResolveCallback implements OnlineTrackInfoTask.Callback {
    private final AudioItem item;
    private final Audio166486 owner;
    
    Audio166486ResolveCallback(Audio166486 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackResolved(ResolvedTrack result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int status) {
        switch (status) {
            // Only statuses -3 and -1 keep the returned html. Every other status is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
