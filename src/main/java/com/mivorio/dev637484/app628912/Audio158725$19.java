package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio158725$19
  implements Runnable
{
  final Audio158725 audio;

  Audio158725$19(Audio158725 paramAudio158725)
  {
    audio = paramAudio158725;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
