/*
 * Runs the failure path of a track-info lookup in Audio602813: the progress dialog (id 3) is
 * removed and a long toast reports that no track info could be found.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be found.
final class Audio602813_TrackInfoErrorRunnable implements Runnable {
	Audio602813_TrackInfoErrorRunnable(final Audio602813 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removing dialog 3 first keeps the progress dialog from staying up behind the toast.
		outer.removeDialog(3);
		Toast.makeText(this.outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	private final Audio602813 outer;
}
