/*
 * OnlineTrackInfoTask callback that hands a resolved track, paired with the AudioItem captured at
 * construction, to the owner's showTrackInfo. On error it only stores the failing URL on the owner
 * and shows nothing.
 */
package com.mivorio.dev637484.app628912;

final class Audio158711ResolveCallback implements OnlineTrackInfoTask.Callback {

    final Audio158711 owner;
    final AudioItem item;

    Audio158711ResolveCallback(Audio158711 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        // The item comes from this callback's constructor, not from the task.
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // ERROR_NO_STATUS_PAGE and ERROR_CONNECTION record the failing URL on the activity; any
        // other code leaves lastTrackUrl unchanged.
        switch (code) {
            case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
                owner.lastTrackUrl = url;
                break;
            case OnlineTrackInfoTask.ERROR_CONNECTION:
                owner.lastTrackUrl = url;
                break;
        }
    }
}
