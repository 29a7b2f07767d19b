package com.mivorio.dev637484.app628912;

final class Audio158709$17 implements TrackInfoListener {

  final Audio158709 this$0;

  final AudioItem val$audioItem;

  Audio158709$17(Audio158709 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    val$audioItem = paramAudioItem;
  }

  @Override public final void onTrackInfo(TrackInfo result) {
    // Closes dialog 3 and fills every info field before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio158709.access$5000(this$0);
    this$0.infoTitle = val$audioItem.title;
    // A null result still shows the dialog, with blank artist, album and genre.
    if (result != null) {
      this$0.infoArtist = result.artist;
      this$0.infoAlbum = result.album;
      this$0.infoGenre = result.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }

    this$0.infoComment = "";
    this$0.infoDescription = val$audioItem.description;
    Audio158709.access$4800(this$0);
    this$0.trackInfoAvailable = true;
    Audio158709.access$5200(this$0);
    this$0.showDialog(2);
  }
}
