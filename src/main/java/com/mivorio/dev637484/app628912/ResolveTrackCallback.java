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
    public final void onError(String desc, int stringId) {
        // Only codes -3 and -1 store the description in lastErrorPage. Both fall through to the
        // return, and all other codes are ignored.
        switch (stringId) {
            case -3:
            case -1:
                owner.lastErrorPage = desc;
            default:
                return;
        }
    }
}
