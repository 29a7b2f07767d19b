/*
 * Closes dialog 3 on the Audio158725 screen and reports the failure with a long toast.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio158725ErrorToast
  implements Runnable
{
  final Audio158725 owner;

  Audio158725ErrorToast(Audio158725 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
