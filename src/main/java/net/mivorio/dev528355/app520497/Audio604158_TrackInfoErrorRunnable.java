/*
 * Removes dialog 3 from the given Audio604158 and then shows a long toast saying the track info
 * could not be got. It keeps only the screen reference given to its constructor.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604158_TrackInfoErrorRunnable implements Runnable {

	Audio604158 audio;

	Audio604158_TrackInfoErrorRunnable(Audio604158 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
