/*
 * Receives the track info loaded for one AudioItem and copies it into the text fields of an
 * Audio602902 owner, then moves the owner from its progress dialog to its info dialog. The item
 * and the owner are fixed by the constructor. onTrackInfo() first drops the finished fetch, fills
 * the texts, updates the fields and sets showingTrackInfo, and only then refreshes and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602902_TrackInfoLoadedListener
   implements TrackInfoListener
{
   
   final AudioItem item;
   
   final Audio602902 owner;
   
   @Override
   public final void onTrackInfo(TrackInfo track)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      // When there is no track info, artist, album and year are blanked so that the previous
      // track's values are not shown.
      if (track != null)
      {
         owner.trackInfoArtist = track.artist;
         owner.trackInfoAlbum = track.album;
         owner.trackInfoYear = track.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // Always cleared on this path.
      owner.trackInfoShoutcast = "";
      // The description comes from the item whether or not track info arrived.
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoFields();
      owner.showingTrackInfo = true;
      owner.refreshTrackInfoDialog();
      owner.showDialog(2);
   }
   
   Audio602902_TrackInfoLoadedListener(Audio602902 activity, AudioItem item)
   {
      owner = activity;
      this.item = item;
      
   }
}
