/*
 * Runs when fetching track info for Audio604187 fails: it removes dialog 3 and shows a long toast
 * instead of opening dialog 2.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that track info could not be fetched.
 */
final class Audio604187_TrackInfoErrorRunnable implements Runnable {
	Audio604187_TrackInfoErrorRunnable(Audio604187 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not stay on screen under the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
	
	final Audio604187 audio;
}
