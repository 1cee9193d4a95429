/*
 * Failure step for a track-info request on Audio602863: it takes down dialog 3 and then shows the
 * unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * a {@link Runnable} to show Unable To Get Track Info
 */
final class Audio602863_TrackInfoErrorRunnable implements Runnable
{
	final Audio602863 activity;

	Audio602863_TrackInfoErrorRunnable(final Audio602863 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
