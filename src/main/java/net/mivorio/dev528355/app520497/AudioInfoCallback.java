/*
 * Callback for one track's info result: it closes dialog 3, clears the owner's loading state,
 * fills the owner's track-info fields from the track and the result, and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class AudioInfoCallback implements TrackInfoListener {
   AudioInfoCallback(Audio604183 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   private final Audio604183 owner;
   final AudioItem track;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
	   owner.removeDialog(3);
	   owner.clearLoadingState();
      
	   owner.trackInfoTitle = this.track.title;
      
	   // A null result blanks artist, album and year rather than keeping an earlier track's
	   // values; the title and description always come from the track.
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
      
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = this.track.description;
      owner.updateTrackDisplay();
      owner.showingTrackInfo = true;
      owner.updateTrackLabels();
      owner.showDialog(2);
   }
}
