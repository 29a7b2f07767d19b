package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio158709ErrorToast implements Runnable {

  final Audio158709 owner;

  Audio158709ErrorToast(Audio158709 owner) {
    this.owner = owner;
  }

  /**
   * Closes the progress dialog and reports the failure with a long toast.
   */
  @Override public final void run() {
    owner.removeDialog(Audio158709.DIALOG_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
