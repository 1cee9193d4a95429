/*
 * Runnable that keeps one owner reference and uses it twice: as the host whose dialog 3 is
 * removed, and as the Context of the long toast that follows.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio604196_TrackInfoFailedTask implements Runnable {

	final Audio604196 owner;

	Audio604196_TrackInfoFailedTask(Audio604196 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
