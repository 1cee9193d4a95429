package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604158_TrackInfoErrorRunnable implements Runnable {

	Audio604158 audio;

	Audio604158_TrackInfoErrorRunnable(Audio604158 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
