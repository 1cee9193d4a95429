/*
 * Failure handler for a track-info lookup on Audio604223: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string, with no track fields changed.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604223_TrackInfoErrorRunnable implements Runnable
{
	final Audio604223 owner;

	@Override
	public final void run()
	{
		// Remove progress dialog then report that no track info could be fetched
        owner.removeDialog(3);
        // Shown against the owner activity, after its progress dialog is gone.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio604223_TrackInfoErrorRunnable(Audio604223 audio604223)
    {
        owner = audio604223;
    }
}
