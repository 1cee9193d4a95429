/*
 * Runnable that closes dialog 3, clears the owner's loading state and shows dialog 2 with info
 * from the track alone: the title and description are copied, and the artist, album, year and
 * shoutcast fields are blanked.
 */
package net.mivorio.dev528355.app520497;

final class AudioResetTask implements Runnable {
   AudioResetTask(Audio604183 owner, AudioItem track)
   {
      this.owner = owner;
      this.track = track;
   }

   private final Audio604183 owner;
   final AudioItem track;

   @Override
   public final void run()
   {
	   owner.removeDialog(3);
	   owner.clearLoadingState();

	   owner.updateTrackLabels();
      
	   owner.trackInfoTitle = this.track.title;
      
	   owner.trackInfoArtist = "";
	   owner.trackInfoAlbum = "";
	   owner.trackInfoYear = "";
      
	   owner.trackInfoShoutcast = "";
      
	   owner.trackInfoDescription = this.track.description;
	   owner.updateTrackDisplay();
	   owner.showingTrackInfo = true;
	   owner.showDialog(2);
   }
}
