package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604198_TrackInfoErrorRunnable implements Runnable {
    final Audio604198 this$0;

    Audio604198_TrackInfoErrorRunnable(Audio604198 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
