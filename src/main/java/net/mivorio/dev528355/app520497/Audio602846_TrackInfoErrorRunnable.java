/*
 * Runnable bound to an Audio602846 that reports a failed track info lookup with a long toast,
 * using the owner as the toast's context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602846_TrackInfoErrorRunnable implements Runnable
{

	final Audio602846 activity;

	Audio602846_TrackInfoErrorRunnable(Audio602846 owner)
	{
		activity = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
