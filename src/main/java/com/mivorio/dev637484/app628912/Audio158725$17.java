package com.mivorio.dev637484.app628912;

final class Audio158725$17
  implements TrackInfoListener
{
  final Audio158725 audio;
  final AudioItem item;

  Audio158725$17(Audio158725 paramAudio158725, AudioItem paramAudioItem)
  {
    audio = paramAudio158725;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    audio.stopRefreshProgress();
    // Every track-info field is assigned before showDialog(2), so none keeps a value from an
    // earlier track.
    audio.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      audio.trackInfoArtist = paramTrackInfo.artist;
      audio.trackInfoAlbum = paramTrackInfo.album;
      audio.trackInfoYear = paramTrackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    // The description always comes from the item, never from TrackInfo.
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.updateControls();
    audio.showDialog(2);
  }
}
