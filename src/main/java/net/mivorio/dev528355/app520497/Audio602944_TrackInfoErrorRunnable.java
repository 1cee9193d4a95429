/*
 * Runs for an Audio602944 activity to close dialog 3 and then tell the user, in a long toast, that
 * the track information could not be obtained.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602944_TrackInfoErrorRunnable
implements Runnable
{
	final Audio602944 activity;
	Audio602944_TrackInfoErrorRunnable(Audio602944 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		// Shows a toast after removing dialog 3.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
