/*
 * The owner is both the activity whose progress dialog 3 is removed and the Context the error
 * toast is built from.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Audio602908_TrackInfoErrorTask implements Runnable
{
	final Audio602908 owner;

    Audio602908_TrackInfoErrorTask(Audio602908 owner)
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
