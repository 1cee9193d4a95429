/*
 * A Runnable that ends a failed track info fetch on Audio602890 by removing the progress dialog
 * and showing a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602890_TrackInfoErrorRunnable implements Runnable {
    final Audio602890 outer;

	Audio602890_TrackInfoErrorRunnable(Audio602890 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed and no info dialog follows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
