/*
 * Runnable that removes dialog 3 and shows a long toast with unable_to_get_track_info; the owner
 * serves as the Toast's context.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio158711ErrorToast implements Runnable {

    final Audio158711 owner;

    Audio158711ErrorToast(Audio158711 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
