/*
 * Runnable that, run on an Audio602878, closes its dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602878_TrackInfoErrorRunnable implements Runnable
{
	final Audio602878 owner;
	
	Audio602878_TrackInfoErrorRunnable(Audio602878 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
