/*
 * Runnable that stops the track info lookup, closes dialog 3 and opens dialog 2 for one item. It
 * fills only the title and description and leaves the four other fields blank.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows track info from the item's title and description alone. Unlike TrackInfoReadyListener, it
 * resets the dialog before setting the fields.
 */
final class Audio602843_ShowTrackInfoRunnable implements Runnable
{
   final Audio602843 owner;
   final AudioItem item;

   Audio602843_ShowTrackInfoRunnable(Audio602843 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.stopTrackInfoLookup();
      owner.resetTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // updateTrackInfoDialog runs after every field is set, so it sees this item's values.
      owner.updateTrackInfoDialog();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
