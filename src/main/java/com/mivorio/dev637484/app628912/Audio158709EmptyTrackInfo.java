package com.mivorio.dev637484.app628912;

final class Audio158709EmptyTrackInfo implements Runnable {

  final Audio158709 this$0;

  final AudioItem val$audioItem;

  Audio158709EmptyTrackInfo(Audio158709 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    val$audioItem = paramAudioItem;
  }

  /**
   * Shows the info dialog with only title and description; the other fields are blank.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    this$0.hideProgress();
    this$0.updateControls();
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.prepareTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
