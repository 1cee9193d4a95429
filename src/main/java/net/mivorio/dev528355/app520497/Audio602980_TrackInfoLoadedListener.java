/*
 * Receives the lookup outcome for one item and shows it in dialog 2 of an Audio602980 activity.
 * The item gives the title and description, the TrackInfo gives year, artist and album when it is
 * present, and the activity's track info task is cleared before any field is written.
 */
package net.mivorio.dev528355.app520497;

final class Audio602980_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio602980 activity;
  final AudioItem item;

  Audio602980_TrackInfoLoadedListener(Audio602980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.trackInfoTitle = item.title;
    // A null info still opens dialog 2, with year, artist and album set to empty strings.
    if (info != null) {
      activity.trackInfoYear = info.year;
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
    } else {
      activity.trackInfoYear = "";
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
    }
    // Always emptied, whatever the lookup returned.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // All info fields are assigned before showDialog(2) is called.
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.discardTrackInfoDialog();
    activity.showDialog(2);
  }
}
