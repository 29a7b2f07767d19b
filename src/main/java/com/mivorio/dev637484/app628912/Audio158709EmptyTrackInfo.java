/*
 * Opens the owner's track-info dialog for one item with only its title and description, after
 * clearing the progress dialog and indicator.
 */
package com.mivorio.dev637484.app628912;

final class Audio158709EmptyTrackInfo implements Runnable {

  final Audio158709 owner;

  final AudioItem item;

  Audio158709EmptyTrackInfo(Audio158709 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the info dialog with only title and description; the other fields are blank.
   */
  @Override public final void run() {
    owner.removeDialog(Audio158709.DIALOG_PROGRESS);
    owner.hideProgress();
    // Controls are updated here before showingTrackInfo is set; the TrackInfo listener path
    // updates them after.
    owner.updateControls();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio158709.DIALOG_TRACK_INFO);
  }
}
