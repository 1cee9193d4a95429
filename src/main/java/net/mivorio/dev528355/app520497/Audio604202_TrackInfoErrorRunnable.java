package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604202_TrackInfoErrorRunnable
	implements Runnable {

	final Audio604202 this$0;

	Audio604202_TrackInfoErrorRunnable(Audio604202 audio604202) {
		this$0 = audio604202;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
