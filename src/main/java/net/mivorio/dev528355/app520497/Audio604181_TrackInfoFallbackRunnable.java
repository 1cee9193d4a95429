/*
 * Opens Audio604181's track info dialog 2 for an item that has no fetched metadata. It removes
 * dialog 3 and the previous dialog 2 and clears the pending lookup. It then fills the title and
 * description from the item and resets the scroll before showing dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604181_TrackInfoFallbackRunnable implements Runnable {
  final Audio604181 owner;
  /**
   * The item whose title and description are shown, captured when the runnable is created.
   */
  final AudioItem item;

  Audio604181_TrackInfoFallbackRunnable(Audio604181 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows only the item's own title and description, and clears every other track field so earlier
   * values do not carry over.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.discardTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
