/*
 * Listener that presents the details fetched for one track in the activity's info dialog. It
 * clears the activity's info, then takes title and description from the item captured at
 * construction and artist, album and year from the TrackInfo. The activity refreshes its views
 * before prepareTrackDialog and showDialog(2) run.
 */
package net.mivorio.dev528355.app520497;

final class Audio604195_TrackInfoLoadedListener implements TrackInfoListener{
  final Audio604195 activity;
  final AudioItem item;

  Audio604195_TrackInfoLoadedListener(Audio604195 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);

    activity.clearTrackInfo();

    activity.trackInfoTitle = item.title;
    // A null TrackInfo yields empty strings, so no field keeps a value from a previously shown
    // track.
    if (trackInfo != null)
    {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
    }   
    else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }

    // The shoutcast field is always cleared here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;

    activity.prepareTrackDialog();
    activity.showDialog(2);
  }
}
