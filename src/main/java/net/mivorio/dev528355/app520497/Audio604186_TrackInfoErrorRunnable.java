/*
 * Closes dialog 3 on the outer Audio604186 and shows a long toast saying the track info could not
 * be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604186_TrackInfoErrorRunnable implements Runnable {
	final Audio604186 outer;

	Audio604186_TrackInfoErrorRunnable(Audio604186 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the progress
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
