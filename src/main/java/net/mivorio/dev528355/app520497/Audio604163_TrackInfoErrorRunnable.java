package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604163_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio604163 audio;

	Audio604163_TrackInfoErrorRunnable(Audio604163 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
