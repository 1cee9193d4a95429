/*
 * Ends a failed track-info request on Audio602866: dialog 3 goes away and a long toast tells the
 * user.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio602866_TrackInfoErrorTask implements Runnable {

	private final Audio602866 audio;

    Audio602866_TrackInfoErrorTask(Audio602866 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
