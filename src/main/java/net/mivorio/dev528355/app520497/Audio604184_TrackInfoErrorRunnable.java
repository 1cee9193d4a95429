/*
 * Posted when a track info lookup on Audio604184 fails: it removes dialog 3 and shows a long
 * toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604184_TrackInfoErrorRunnable implements Runnable {
	final Audio604184 owner;

	Audio604184_TrackInfoErrorRunnable(Audio604184 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {  
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
