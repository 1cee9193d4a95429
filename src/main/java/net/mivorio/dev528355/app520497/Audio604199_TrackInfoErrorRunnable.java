/*
 * Runnable that holds only its activity. run removes dialog 3 before building the toast and writes
 * none of the activity's track info fields, so they keep their earlier values.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio604199_TrackInfoErrorRunnable implements Runnable
{
	final Audio604199    activity;
	
	Audio604199_TrackInfoErrorRunnable(Audio604199 activity)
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
