package com.mivorio.dev637484.app628912;

final class Audio158709TrackInfoListener implements TrackInfoListener {

  final Audio158709 owner;

  final AudioItem item;

  Audio158709TrackInfoListener(Audio158709 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo result) {
    // Closes the progress dialog and fills every info field before the info dialog is shown.
    owner.removeDialog(Audio158709.DIALOG_PROGRESS);
    owner.hideProgress();
    owner.trackInfoTitle = item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.updateControls();
    owner.showDialog(Audio158709.DIALOG_TRACK_INFO);
  }
}
