/*
 * Copies one lookup result for the item into the owner's track-info fields, then closes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev637484.app628912;

final class Audio158725TrackInfoListener
  implements TrackInfoListener
{
  final Audio158725 owner;
  final AudioItem item;

  Audio158725TrackInfoListener(Audio158725 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.stopRefreshProgress();
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    // This runs after showingTrackInfo is set, so it sees the flag as true.
    owner.updateControls();
    owner.showDialog(2);
  }
}
