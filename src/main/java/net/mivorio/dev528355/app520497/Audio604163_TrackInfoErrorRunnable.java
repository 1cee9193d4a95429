/*
 * Runnable that removes dialog 3 of the Audio604163 activity and shows unable_to_get_track_info as
 * a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604163_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio604163 audio;

	Audio604163_TrackInfoErrorRunnable(Audio604163 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
