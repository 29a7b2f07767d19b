/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left blank, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev637484.app628912;

final class Audio158725EmptyTrackInfo
  implements Runnable
{
  final Audio158725 owner;
  final AudioItem item;

  Audio158725EmptyTrackInfo(Audio158725 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopRefreshProgress();
    owner.updateControls();
    owner.trackInfoTitle = item.title;
    // Empty strings overwrite whatever an earlier lookup stored in these fields.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
