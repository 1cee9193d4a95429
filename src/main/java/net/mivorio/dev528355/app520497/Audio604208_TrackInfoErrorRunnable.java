/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604208_TrackInfoErrorRunnable
	implements Runnable {
	
	final Audio604208 activity;
	
	Audio604208_TrackInfoErrorRunnable(Audio604208 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
