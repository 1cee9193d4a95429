/*
 * Runnable that, when run, closes dialog 3 on the owning Audio604230 and reports with a long toast
 * that track info could not be got.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604230_TrackInfoErrorRunnable
implements Runnable
{
	final Audio604230 owner;

	Audio604230_TrackInfoErrorRunnable(Audio604230 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
