package net.mivorio.dev528355.app520497;

import android.widget.Toast;

class Audio602856_TrackInfoErrorRunnable implements Runnable {
	final Audio602856 this$0;

	Audio602856_TrackInfoErrorRunnable(Audio602856 param) {
		this.this$0 = param;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
