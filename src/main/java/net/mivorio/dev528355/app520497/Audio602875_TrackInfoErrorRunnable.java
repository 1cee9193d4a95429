package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602875_TrackInfoErrorRunnable implements Runnable {
    Audio602875_TrackInfoErrorRunnable(Audio602875 this$0) {
        this.this$0 = this$0;
    }

    final Audio602875 this$0;

    @Override
    public void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
