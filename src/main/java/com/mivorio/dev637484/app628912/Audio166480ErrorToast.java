/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class Audio166480ErrorToast implements Runnable {
	final Audio166480 owner;

	Audio166480ErrorToast(Audio166480 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
