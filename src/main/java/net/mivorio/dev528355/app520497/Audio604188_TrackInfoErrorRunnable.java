/*
 * Runs when fetching track info for Audio604188 fails: it removes dialog 3 and reports the failure
 * with a long toast instead of opening dialog 2.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604188_TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The owner, whose removeDialog is called and which also serves as the toast's context.
	 */
	final Audio604188 audio;
	
	Audio604188_TrackInfoErrorRunnable(Audio604188 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Shows a long toast in place of dialog 2 after removing dialog 3.
		audio.removeDialog(3);
		Toast.makeText(audio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
