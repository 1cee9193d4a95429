package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602887_TrackInfoErrorRunnable implements Runnable {
    final Audio602887 this$0;

    Audio602887_TrackInfoErrorRunnable(Audio602887 Audio602887) {
        this$0 = Audio602887;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
