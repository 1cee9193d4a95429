/*
 * Posted to the main handler when there is no item to fetch. It removes dialog 3 from the
 * Audio602893 it holds, then shows a long toast saying the track info could not be obtained.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602893_TrackInfoErrorRunnable implements Runnable
{
        final Audio602893 audio;

        Audio602893_TrackInfoErrorRunnable(Audio602893 outer)
        {
                super();
                audio = outer;
        }

        @Override
        public final void run()
        {
                audio.removeDialog(3);
                // Dialog 3 is removed first so it does not stay on screen behind the message.
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
