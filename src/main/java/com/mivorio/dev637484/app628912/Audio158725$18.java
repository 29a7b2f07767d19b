package com.mivorio.dev637484.app628912;

final class Audio158725$18
  implements Runnable
{
  final Audio158725 audio;
  final AudioItem item;

  Audio158725$18(Audio158725 paramAudio158725, AudioItem paramAudioItem)
  {
    audio = paramAudio158725;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This is the fallback used when no track info is available. Only the title and description
    // come from the item, and every other field is blanked.
    audio.removeDialog(3);
    audio.stopRefreshProgress();
    audio.updateControls();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.prepareTrackInfoDialog();
    // The flag is set before the dialog is shown, as in the TrackInfo path.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
