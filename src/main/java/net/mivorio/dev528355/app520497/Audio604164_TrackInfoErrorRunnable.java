/*
 * Holds only the Audio604164 it is built with; run removes dialog 3 and then shows the
 * unable_to_get_track_info string, with audio as the toast's context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio604164_TrackInfoErrorRunnable implements Runnable {

        final Audio604164 audio;

    Audio604164_TrackInfoErrorRunnable(Audio604164 audio) {
        this.audio = audio;
    }

	@Override
	public final void run(){

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
