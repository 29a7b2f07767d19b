package com.mivorio.dev637484.app628912;

final class Audio158725$17
  implements TrackInfoCallback
{
  final Audio158725 audio;
  final AudioItem item;

  Audio158725$17(Audio158725 paramAudio158725, AudioItem paramAudioItem)
  {
    audio = paramAudio158725;
    item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    Audio158725.access$5000(audio);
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
    Audio158725.access$4800(audio);
    audio.showingTrackInfo = true;
    Audio158725.access$5200(audio);
    audio.showDialog(2);
  }
}
