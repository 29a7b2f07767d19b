package com.mivorio.dev637484.app628912;

final class Audio158709TrackInfoListener implements TrackInfoListener {

  final Audio158709 this$0;

  final AudioItem val$audioItem;

  Audio158709TrackInfoListener(Audio158709 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    val$audioItem = paramAudioItem;
  }

  @Override public final void onTrackInfo(TrackInfo result) {
    // Closes dialog 3 and fills every info field before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.hideProgress();
    this$0.trackInfoTitle = val$audioItem.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (result != null) {
      this$0.trackInfoArtist = result.artist;
      this$0.trackInfoAlbum = result.album;
      this$0.trackInfoYear = result.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.updateControls();
    this$0.showDialog(2);
  }
}
