/*
 * Runnable that, when run, removes dialog 3 from the held activity and shows a long toast saying
 * the track info could not be fetched.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602913_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio602913 activity;

    Audio602913_TrackInfoErrorRunnable(Audio602913 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
