/*
 * Runnable for a failed lookup on an Audio602837. It closes dialog 3, then shows a long toast
 * using the owner as its context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info is unavailable.
 */
final class Audio602837_TrackInfoErrorTask implements Runnable {
	final Audio602837 audio;
	
	Audio602837_TrackInfoErrorTask(Audio602837 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
