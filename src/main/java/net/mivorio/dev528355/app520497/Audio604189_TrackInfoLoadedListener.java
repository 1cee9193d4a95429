/*
 * Receives the result of a track info lookup for one item, copies it into the audio object's track
 * info fields and then opens dialog 2. The item always supplies the title and description, while
 * artist, album and year come from the TrackInfo when one is given.
 */
package net.mivorio.dev528355.app520497;

final class Audio604189_TrackInfoLoadedListener implements TrackInfoListener {
   final Audio604189 audio;
   final AudioItem item;

   Audio604189_TrackInfoLoadedListener(Audio604189 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.clearTrackInfoTask();
      audio.trackInfoTitle = item.title;
      // A null trackInfo blanks artist, album and year so values from an earlier track do not stay.
      // Shoutcast is always cleared.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.resetTrackInfoScroll();
      audio.showingTrackInfo = true;
      // discardTrackInfoDialog runs here after the fields are set, while the fallback runnable
      // calls it before setting them.
      audio.discardTrackInfoDialog();
      // Dismisses dialog 3 before filling the fields, then shows dialog 2.
      audio.showDialog(2);
   }

}
