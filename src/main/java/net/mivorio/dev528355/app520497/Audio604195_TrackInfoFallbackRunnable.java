/*
 * Runnable that opens the track-info dialog using only the item's own data. It removes dialog 3,
 * clears the activity's info, prepares the dialog, copies title and description from the item, and
 * blanks artist, album, year and shoutcast. It then refreshes the views and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoFallbackRunnable implements Runnable{
  final Audio604195 activity;
  final AudioItem item;

  Audio604195_TrackInfoFallbackRunnable(Audio604195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.prepareTrackDialog();

    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    // The flag is set before showDialog(2), so it is already true when the dialog is opened.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
