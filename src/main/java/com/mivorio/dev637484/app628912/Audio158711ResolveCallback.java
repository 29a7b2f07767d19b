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
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 record the failing URL on the activity; any other code leaves
        // lastTrackUrl unchanged.
        switch (code) {
            case -3:
                owner.lastTrackUrl = url;
                break;
            case -1:
                owner.lastTrackUrl = url;
                break;
        }
    }
}
