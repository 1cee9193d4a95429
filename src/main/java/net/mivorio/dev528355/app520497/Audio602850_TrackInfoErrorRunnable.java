/*
 * Runnable holding an Audio602850, used as the failure path of a track info lookup. The owner also
 * serves as the toast's context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio602850_TrackInfoErrorRunnable implements Runnable {
	final Audio602850 owner;

	Audio602850_TrackInfoErrorRunnable(Audio602850 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
