/*
 * Runnable that holds the activity as outer. run removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving every track info field as it was.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604203_TrackInfoErrorRunnable implements Runnable {

    final Audio604203 outer;


    Audio604203_TrackInfoErrorRunnable(final Audio604203 audio604203) {
        this.outer = audio604203;
    }


    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast so it does not linger.
        outer.removeDialog( 3 );
        Toast t = Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
        t.show();
    }
}
