/*
 * Posted to report a failed track info lookup on Audio604183: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class Audio604183_TrackInfoErrorTask implements Runnable
{
  Audio604183_TrackInfoErrorTask(Audio604183 owner)
  {
	  this.owner = owner; 
  }
  
  private final Audio604183 owner;

  @Override
  public final void run()
  {
	// Unlike the success paths, the loading state is not cleared. Toast must be shown from a
	// thread with a Looper.
	owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
