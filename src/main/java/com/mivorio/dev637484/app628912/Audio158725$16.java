package com.mivorio.dev637484.app628912;

final class Audio158725$16
  implements OnlineTrackInfoTask.Callback
{
  final Audio158725 audio;
  final AudioItem item;

  Audio158725$16(Audio158725 paramAudio158725, AudioItem paramAudioItem)
  {
    audio = paramAudio158725;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackResolved(ResolvedTrack paramResolvedTrack)
  {
    // The result is passed on together with the item captured when this callback was created.
    audio.showTrackInfo(item, paramResolvedTrack);
  }

  @Override
  public final void onError(String s, int what)
  {
    // Only the codes -1 and -3 fall through to store the message. Every other code returns without
    // changing lastBad7HtmlUrl.
    switch (what) {
      default:
        return;
      case -1:
      case -3:
    }

    audio.lastBad7HtmlUrl = s;
  }
}
