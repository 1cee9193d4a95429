/*
 * TrackInfoListener for one item of an Audio602843. It stops the lookup and closes dialog 3, then
 * fills title and description from the item and artist, album and year from the result. It updates
 * the dialog, then resets it and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the owner's track info fields from a lookup result, then shows the dialog.
 */
final class Audio602843_TrackInfoReadyListener implements TrackInfoListener
{
   final Audio602843 owner;
   final AudioItem item;

   Audio602843_TrackInfoReadyListener(Audio602843 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      owner.stopTrackInfoLookup();
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with blank artist, album and year and the item's own
      // title and description.
      if (trackInfo != null)
      {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // The shoutcast field is cleared on every call, whether or not trackInfo is null.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoDialog();
      owner.showingTrackInfo = true;
      // The reset comes after updateTrackInfoDialog here, the reverse of the runnable's order.
      owner.resetTrackInfoDialog();
      owner.showDialog(2);
   }
}
