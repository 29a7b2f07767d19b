/*
 * Closes the progress dialog and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class ShowUnavailableToastRunnable implements Runnable {
    private final Audio158713 owner;

    ShowUnavailableToastRunnable(Audio158713 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio158713.PROGRESS_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
