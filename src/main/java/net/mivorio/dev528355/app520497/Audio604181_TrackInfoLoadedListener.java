/*
 * Receives the result of a metadata lookup for one item on Audio604181 and turns it into dialog 2.
 * It removes dialog 3 and clears the pending lookup. It copies the item's title and description,
 * and the result's artist, album and year, into the owner's fields. It resets the scroll, then
 * removes and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604181_TrackInfoLoadedListener implements TrackInfoListener {
  final Audio604181 owner;
  final AudioItem item;

  Audio604181_TrackInfoLoadedListener(Audio604181 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * With no track info, artist, album and year are blanked so values from an earlier track are not
   * shown. The shoutcast field is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      // The result's fields are copied as they are, so a null artist, album or year in a non-null
      // result stays null.
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    // Set before showDialog(2) is called.
    owner.showingTrackInfo = true;
    owner.discardTrackInfoDialog();
    owner.showDialog(2);
  }
}
