/*
 * Closes progress dialog 3 on the Audio602958 activity and reports with a long toast that the
 * track info could not be fetched; no info dialog is opened.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602958_TrackInfoErrorRunnable implements Runnable {

	final Audio602958 audio;

	Audio602958_TrackInfoErrorRunnable(final Audio602958 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the long error toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
