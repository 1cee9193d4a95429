/*
 * Runnable that, when run, closes dialog 3 on the owning Audio604229 and reports with a long toast
 * that track info could not be got.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604229_TrackInfoErrorRunnable implements Runnable {
	final Audio604229 audio;

	Audio604229_TrackInfoErrorRunnable(Audio604229 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting the failure with a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
