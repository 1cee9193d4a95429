/*
 * Runnable posted to the activity when track info can't be had: it drops dialog 3 and shows a long
 * toast saying the track info could not be fetched, changing no other state.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604150_TrackInfoErrorRunnable implements Runnable {

	final Audio604150 audio;

	Audio604150_TrackInfoErrorRunnable(Audio604150 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before the message.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
