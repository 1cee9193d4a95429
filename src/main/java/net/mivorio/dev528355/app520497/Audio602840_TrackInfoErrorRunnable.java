package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602840_TrackInfoErrorRunnable implements Runnable {
    final Audio602840 val$audio602840;

    Audio602840_TrackInfoErrorRunnable(Audio602840 audio602840) {
        this.val$audio602840 = audio602840;
    }

    @Override
    public final void run() {
        this.val$audio602840.removeDialog(3);
        Toast.makeText(this.val$audio602840, R.string.unable_to_get_track_info, 1).show();
    }
}
