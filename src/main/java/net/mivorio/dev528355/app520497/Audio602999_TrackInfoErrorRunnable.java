package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602999_TrackInfoErrorRunnable implements Runnable {
	final Audio602999 this$0;
	
	 Audio602999_TrackInfoErrorRunnable(final Audio602999 activity) {
		 this$0 = activity;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of track details.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
