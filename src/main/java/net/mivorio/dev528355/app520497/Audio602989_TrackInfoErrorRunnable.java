/*
 * Error path of the track info lookup on Audio602989. The runnable keeps only its owner, which
 * acts as the dialog host and as the Context for the toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
final class Audio602989_TrackInfoErrorRunnable implements Runnable {

	Audio602989_TrackInfoErrorRunnable(final Audio602989 audio) {
		this.audio = audio;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Used for both the removeDialog call and Toast.makeText.
	 */
	final Audio602989 audio;
}
