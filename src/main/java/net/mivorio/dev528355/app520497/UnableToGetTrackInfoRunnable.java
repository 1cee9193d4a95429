/*
 * Runnable that dismisses its owner's dialog with id 3 and shows a long toast saying track info
 * could not be obtained; both calls touch the UI.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio602854 owner;

    UnableToGetTrackInfoRunnable(Audio602854 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
