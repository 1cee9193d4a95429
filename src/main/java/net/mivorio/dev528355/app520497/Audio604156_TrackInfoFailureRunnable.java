/*
 * Failure path for a track info request on Audio604156: when run, it removes progress dialog 3 and
 * shows a long toast instead.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604156_TrackInfoFailureRunnable implements Runnable
{
	final Audio604156 activity;

	Audio604156_TrackInfoFailureRunnable(Audio604156 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
