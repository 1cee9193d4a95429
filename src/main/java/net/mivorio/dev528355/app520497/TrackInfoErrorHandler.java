/*
 * Runnable run against the activity when track info can't be fetched: it removes dialog 3 and
 * shows a long toast saying so.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
	final Audio602947 activity;

	TrackInfoErrorHandler(Audio602947 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
				.makeText(activity,
						R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
