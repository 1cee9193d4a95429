/*
 * Handles a failed track-info lookup by removing dialog 3 and then showing a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604185_TrackInfoErrorRunnable implements Runnable {
	final Audio604185 outer;

	Audio604185_TrackInfoErrorRunnable(Audio604185 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
