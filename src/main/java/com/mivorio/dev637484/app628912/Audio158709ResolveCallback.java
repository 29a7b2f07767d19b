package com.mivorio.dev637484.app628912;

final class Audio158709ResolveCallback implements OnlineTrackInfoTask.Callback {

  final Audio158709 owner;

  final AudioItem item;

  Audio158709ResolveCallback(Audio158709 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override public final void onTrackResolved(ResolvedTrack result) {
    owner.showTrackInfo(item, result);
  }

  @Override public final void onError(String errorMessage, int errorCode) {
    // Only codes -3 and -1 store the message; other codes are dropped silently.
    switch (errorCode) {
      case -3:
      case -1:
        owner.lastBadHtml = errorMessage;
        break;
    }
  }
}
