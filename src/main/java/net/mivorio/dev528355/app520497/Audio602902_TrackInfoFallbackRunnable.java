/*
 * Shows Audio602902's dialog 2 for an AudioItem when no track data exists, in the same order as
 * the Audio602899 fallback. The owner and item are set in the constructor and only read in run.
 */
package net.mivorio.dev528355.app520497;

final class Audio602902_TrackInfoFallbackRunnable
   implements Runnable
{
   
   final AudioItem item;
   
   final Audio602902 owner;
   
   @Override
   public final void run()
   {
      // Same display as the track info path, without a lookup result. Every detail field is
      // blanked, and only title and description come from the item.
      owner.removeDialog(3);
      owner.clearTrackInfo();
      // refreshTrackInfoDialog runs before the fields are filled, and updateTrackInfoFields is the
      // call that runs after them.
      owner.refreshTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoFields();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
   
   Audio602902_TrackInfoFallbackRunnable(Audio602902 activity, AudioItem item)
   {
      owner = activity;
      this.item = item;
      
   }
}
