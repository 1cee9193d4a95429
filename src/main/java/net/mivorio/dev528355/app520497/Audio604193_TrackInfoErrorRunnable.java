package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604193_TrackInfoErrorRunnable implements Runnable {
    final Audio604193 this$0;

    Audio604193_TrackInfoErrorRunnable(Audio604193 audio604193) {
        this.this$0 = audio604193;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
