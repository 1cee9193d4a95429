/*
 * Runnable for a failed track info request: run() removes dialog 3 and informs the user with a
 * long unable_to_get_track_info toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602974_TrackInfoErrorRunnable implements Runnable {
	final Audio602974 audio;

	Audio602974_TrackInfoErrorRunnable(final Audio602974 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is shown while the track info is requested
		audio.removeDialog(3);
		// The request has ended without a result, so only a message is shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
