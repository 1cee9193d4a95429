/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604225_TrackInfoErrorRunnable implements Runnable {
	final Audio604225 audio;
	Audio604225_TrackInfoErrorRunnable(final Audio604225 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
