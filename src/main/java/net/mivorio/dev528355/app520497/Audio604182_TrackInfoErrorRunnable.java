package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604182_TrackInfoErrorRunnable implements Runnable {

    final /* synthetic */ Audio604182 this$0;

    Audio604182_TrackInfoErrorRunnable(Audio604182 paramAudio604182) {
        super();
        this$0 = paramAudio604182;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
