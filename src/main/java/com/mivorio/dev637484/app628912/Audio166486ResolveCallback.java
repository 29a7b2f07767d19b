/*
 * Hands a track lookup result back to the owning activity. On success it shows that item's info;
 * for the two listed error codes it records the failing url in the owner.
 */
package com.mivorio.dev637484.app628912;

final class Audio166486ResolveCallback implements OnlineTrackInfoTask.Callback {
    private final AudioItem item;
    private final Audio166486 owner;
    
    Audio166486ResolveCallback(Audio166486 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackResolved(ResolvedTrack result) {
        // Uses the item captured at construction, so the result is shown for the item that started
        // the lookup.
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            // Only ERROR_NO_STATUS_PAGE and ERROR_CONNECTION keep the stream url. Every other code is
            // ignored.
            case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
            case OnlineTrackInfoTask.ERROR_CONNECTION:
                owner.lastBadHtml = url;
                break;
        }
    }
}
