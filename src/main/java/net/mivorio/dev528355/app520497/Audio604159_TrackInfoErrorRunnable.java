/*
 * Removes dialog 3 from the given Audio604159 and then shows a long toast saying that the track
 * info could not be got.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604159_TrackInfoErrorRunnable implements Runnable {
	final Audio604159 audio;

	Audio604159_TrackInfoErrorRunnable(Audio604159 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
