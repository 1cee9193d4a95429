/*
 * Runnable that shows the activity's dialog 2 built only from the captured AudioItem, used when no
 * track info is fetched. It removes dialog 3, ends the fetch through clearTrackInfoTask() and
 * calls prepareTrackInfoDialog(). It then blanks artist, album, year and shoutcast and sets
 * showingTrackInfo before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio604151_TrackInfoFallbackRunnable implements Runnable {
  final Audio604151 activity;
  final AudioItem item;
  
  Audio604151_TrackInfoFallbackRunnable(Audio604151 audio, AudioItem item) {
    super();
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with the item's title and description and empty artist, album and year. The
    // fields are set after prepareTrackInfoDialog and before resetTrackInfoScroll.
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
