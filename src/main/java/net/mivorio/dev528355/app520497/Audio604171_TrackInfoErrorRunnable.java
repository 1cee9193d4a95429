package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604171_TrackInfoErrorRunnable implements Runnable {
    final Audio604171 this$0;
    
    Audio604171_TrackInfoErrorRunnable(final Audio604171 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
