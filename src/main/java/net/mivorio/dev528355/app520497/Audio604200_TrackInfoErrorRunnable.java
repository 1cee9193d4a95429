package net.mivorio.dev528355.app520497;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class Audio604200_TrackInfoErrorRunnable implements Runnable {

    final Audio604200 this$0;
    
    Audio604200_TrackInfoErrorRunnable(Audio604200 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
