/*
 * Runnable for Audio602995 that ends a failed track info lookup by closing dialog 3 and showing a
 * long toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio602995_TrackInfoErrorRunnable
implements Runnable
{

    Audio602995_TrackInfoErrorRunnable(Audio602995 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The dialog is removed first, so only the toast remains.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Used both as the dialog host and as the Context for the toast.
     */
    final Audio602995 audio;
}
