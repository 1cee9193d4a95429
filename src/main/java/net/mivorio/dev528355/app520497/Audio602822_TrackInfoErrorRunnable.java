package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602822_TrackInfoErrorRunnable implements Runnable {
	final Audio602822 this$0;

	Audio602822_TrackInfoErrorRunnable( Audio602822 activity ) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. The track fields are left unchanged.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
