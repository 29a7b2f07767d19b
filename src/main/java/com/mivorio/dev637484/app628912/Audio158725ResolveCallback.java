package com.mivorio.dev637484.app628912;

final class Audio158725ResolveCallback
  implements OnlineTrackInfoTask.Callback
{
  final Audio158725 owner;
  final AudioItem item;

  Audio158725ResolveCallback(Audio158725 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(ResolvedTrack track)
  {
    // The result is passed on together with the item captured when this callback was created.
    owner.showTrackInfo(item, track);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes fall through to store the URL. Every other code returns without
    // changing lastBad7HtmlUrl.
    switch (code) {
      default:
        return;
      case OnlineTrackInfoTask.ERROR_CONNECTION:
      case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
    }

    owner.lastBad7HtmlUrl = url;
  }
}
