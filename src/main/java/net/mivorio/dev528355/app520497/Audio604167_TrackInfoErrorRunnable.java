package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604167_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio604167 this$0;

    Audio604167_TrackInfoErrorRunnable(Audio604167 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
