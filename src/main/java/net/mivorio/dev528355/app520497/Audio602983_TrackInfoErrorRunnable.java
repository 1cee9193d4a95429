/*
 * run() removes dialog 3 from the given Audio602983 activity and shows the
 * unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602983_TrackInfoErrorRunnable
implements Runnable
{
    final Audio602983 outer;
    
    Audio602983_TrackInfoErrorRunnable(final Audio602983 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
