package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602913_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio602913 this$0;

    Audio602913_TrackInfoErrorRunnable(Audio602913 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
