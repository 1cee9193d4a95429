/*
 * Runnable bound to one activity that removes the activity's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast. It changes no fields.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604206_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio604206 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio604206_TrackInfoErrorRunnable(Audio604206 audio604206)
    {
        super();
        activity = audio604206;
    }
}
