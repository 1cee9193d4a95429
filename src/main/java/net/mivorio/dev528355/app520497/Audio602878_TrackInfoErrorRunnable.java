package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602878_TrackInfoErrorRunnable implements Runnable
{
	final Audio602878 owner;
	
	Audio602878_TrackInfoErrorRunnable(Audio602878 audio602878)
	{
		owner = audio602878;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
