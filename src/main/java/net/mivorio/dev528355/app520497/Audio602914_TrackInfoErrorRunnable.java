/*
 * Closes dialog 3 on the given Audio602914 and shows a long toast saying the track details could
 * not be retrieved.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602914_TrackInfoErrorRunnable implements Runnable {
	Audio602914_TrackInfoErrorRunnable(Audio602914 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio602914 audio;
}
