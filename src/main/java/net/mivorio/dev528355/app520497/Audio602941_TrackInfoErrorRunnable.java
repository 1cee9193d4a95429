package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602941_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio602941 this$0;

    Audio602941_TrackInfoErrorRunnable(Audio602941 audio602941) {
        this.this$0 = audio602941;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
