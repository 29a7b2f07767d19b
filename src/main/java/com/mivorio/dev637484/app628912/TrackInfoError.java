/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev637484.app628912;

import android.widget.Toast;

final class TrackInfoError implements Runnable {
	
	final Audio158712 owner;
	
	TrackInfoError(Audio158712 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
