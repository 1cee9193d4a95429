/*
 * Runnable that holds the activity as owner. run removes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, writing none of the track fields.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            Audio604204

final class Audio604204_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio604204 owner;

    Audio604204_TrackInfoErrorRunnable(Audio604204 audio604204)
    {
        owner = audio604204;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
