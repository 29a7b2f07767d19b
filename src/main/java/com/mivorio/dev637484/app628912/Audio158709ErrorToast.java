package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio158709ErrorToast implements Runnable {

  final Audio158709 this$0;

  Audio158709ErrorToast(Audio158709 this$0) {
    this.this$0 = this$0;
  }

  /**
   * Closes dialog 3 and reports the failure with a long toast.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
