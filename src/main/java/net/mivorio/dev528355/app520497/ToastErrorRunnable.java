/*
 * Closes the owner's dialog 3, then shows a long toast saying track info was unavailable, with the
 * owner as the context.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
    final Audio604168 owner;

    ToastErrorRunnable(Audio604168 audio)
    {
        owner = audio;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
