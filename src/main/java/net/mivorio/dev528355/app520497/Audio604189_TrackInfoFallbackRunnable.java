/*
 * Shows the track info dialog for one item using only the item's own title and description: it
 * dismisses dialog 3, forgets the pending lookup, calls discardTrackInfoDialog, blanks the other
 * info fields, then opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604189_TrackInfoFallbackRunnable implements Runnable {
   final Audio604189 audio;
   final AudioItem item;

   Audio604189_TrackInfoFallbackRunnable(Audio604189 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.clearTrackInfoTask();
      audio.discardTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.resetTrackInfoScroll();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

}
