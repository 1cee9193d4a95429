/*
 * Runnable for an Audio602999 that is used when no track details can be fetched: it drops the
 * progress dialog and reports the failure in a toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602999_TrackInfoErrorRunnable implements Runnable {
	final Audio602999 activity;
	
	 Audio602999_TrackInfoErrorRunnable(final Audio602999 activity) {
		 this.activity = activity;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of track details.
		activity.removeDialog(3);
		// LENGTH_LONG keeps the failure message up longer than a short toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
