/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. Because it
 * touches dialogs and toasts, it must run on the UI thread.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602965ErrorRunnable implements Runnable
{
	final Audio602965 activity;

	Audio602965ErrorRunnable(Audio602965 activity)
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
