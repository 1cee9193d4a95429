package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604174_TrackInfoErrorRunnable
    implements Runnable
{

    Audio604174_TrackInfoErrorRunnable(Audio604174 audio604174)
    {
        activity = audio604174;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio604174 activity;
}
