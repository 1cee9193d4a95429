package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602968_TrackInfoErrorRunnable implements Runnable {

    final Audio602968 val$this;
    
    Audio602968_TrackInfoErrorRunnable(final Audio602968 audio602968) {
        val$this = audio602968;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the long toast, so it does not stay on screen.
        val$this.removeDialog(3);
        Toast.makeText(val$this, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
