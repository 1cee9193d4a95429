/*
 * Posted when a track-info request can't be served: dialog 3 is removed and a long
 * unable_to_get_track_info toast is shown.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602859_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio602859 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio602859_TrackInfoErrorRunnable(Audio602859 audio)
	{
		super();
		this.audio = audio;
	}
}
