/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio166486ErrorRunnable implements Runnable {
    private final Audio166486 owner;

    Audio166486ErrorRunnable(Audio166486 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
