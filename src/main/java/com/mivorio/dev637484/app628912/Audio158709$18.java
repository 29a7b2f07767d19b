package com.mivorio.dev637484.app628912;

final class Audio158709$18 implements Runnable {

  final Audio158709 this$0;

  final AudioItem val$audioItem;

  Audio158709$18(Audio158709 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    val$audioItem = paramAudioItem;
  }

  /**
   * Shows the info dialog with only title and description; the other fields are blank.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    Audio158709.access$5000(this$0);
    Audio158709.access$5200(this$0);
    this$0.infoTitle = val$audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$audioItem.description;
    Audio158709.access$4800(this$0);
    this$0.trackInfoAvailable = true;
    this$0.showDialog(2);
  }
}
