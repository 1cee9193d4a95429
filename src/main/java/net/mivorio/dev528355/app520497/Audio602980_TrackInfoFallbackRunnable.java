/*
 * Closes dialog 3 and shows dialog 2 for an item whose track details could not be read. The
 * activity's track info task and its old info dialog are dropped before the fields are written.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item title and description. Every track info field is cleared to an
 * empty string.
 */
final class Audio602980_TrackInfoFallbackRunnable implements Runnable {
  final Audio602980 activity;
  final AudioItem item;

  Audio602980_TrackInfoFallbackRunnable(Audio602980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.discardTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoYear = "";
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    // Set after every field is written and before showDialog(2), so the dialog opens with this
    // item's values.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
