package com.mivorio.dev637484.app628912;

final class Audio158709ResolveCallback implements OnlineTrackInfoTask.Callback {

  final Audio158709 this$0;

  final AudioItem val$audioItem;

  Audio158709ResolveCallback(Audio158709 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    val$audioItem = paramAudioItem;
  }

  @Override public final void onTrackResolved(ResolvedTrack result) {
    this$0.showTrackInfo(val$audioItem, result);
  }

  @Override public final void onError(String errorMessage, int errorCode) {
    // Only codes -3 and -1 store the message; other codes are dropped silently.
    switch (errorCode) {
      case -3:
      case -1:
        this$0.lastBadHtml = errorMessage;
        break;
    }
  }
}
