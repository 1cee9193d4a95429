/*
 * Failure path of a track-info lookup on Audio604224: dialog 3 is removed and a long toast reports
 * that the track info is unavailable.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604224_TrackInfoErrorRunnable implements Runnable {
	final Audio604224 owner;

	Audio604224_TrackInfoErrorRunnable(Audio604224 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first, then tells the user that the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
