/*
 * Reports a failed track-info lookup on an Audio604178 activity; it removes a dialog and shows a
 * Toast, so it must run on the main thread.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604178_TrackInfoErrorRunnable implements Runnable {
 final Audio604178 audio;

	Audio604178_TrackInfoErrorRunnable(Audio604178 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, then a long toast reports that track info is unavailable.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
