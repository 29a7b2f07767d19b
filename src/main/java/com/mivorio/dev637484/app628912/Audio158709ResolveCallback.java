/*
 * Carries an OnlineTrackInfoTask result for one item back to its Audio158709 screen: a resolved
 * track is shown, and two error codes record the url in lastBadHtml.
 */
package com.mivorio.dev637484.app628912;

final class Audio158709ResolveCallback implements OnlineTrackInfoTask.Callback {

  final Audio158709 owner;

  final AudioItem item;

  Audio158709ResolveCallback(Audio158709 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override public final void onTrackResolved(ResolvedTrack result) {
    // Pairs the result with the item captured at construction.
    owner.showTrackInfo(item, result);
  }

  @Override public final void onError(String url, int errorCode) {
    // Only these two codes store the url; other codes are dropped silently.
    switch (errorCode) {
      case OnlineTrackInfoTask.ERROR_NO_STATUS_PAGE:
      case OnlineTrackInfoTask.ERROR_CONNECTION:
        owner.lastBadHtml = url;
        break;
    }
  }
}
