/*
 * Ends a failed track info fetch for Audio604174. Dialog 3 is removed so the next showDialog(3)
 * builds a new one, and a long toast reports the failure.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604174_TrackInfoErrorRunnable
    implements Runnable
{

    Audio604174_TrackInfoErrorRunnable(Audio604174 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio604174 activity;
}
