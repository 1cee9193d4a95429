/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be obtained.
 */
package net.mivorio.dev528355.app520497;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio604192 owner;

    UnableToGetInfoRunnable(Audio604192 owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
