/*
 * Runnable bound to one activity. Running it takes down the activity's dialog 3 and shows the
 * unable_to_get_track_info string to the user, using the activity as the context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604205_TrackInfoErrorRunnable implements Runnable {

	final Audio604205 activity;

	Audio604205_TrackInfoErrorRunnable(Audio604205 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a long toast; no track fields change.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
