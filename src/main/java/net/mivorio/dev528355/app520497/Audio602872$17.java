package net.mivorio.dev528355.app520497;

final class Audio602872$17 implements TrackInfoListener {
   final Audio602872 activity;
   final AudioItem item;

   Audio602872$17(Audio602872 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and the lookup cancelled first, so no later callback can act on this
      // item.
      this.activity.removeDialog(3);
      Audio602872.cancelTrackInfoLookup(this.activity);
      this.activity.trackUrl = this.item.url;
      // A null info clears title, artist and album to empty strings instead of keeping the
      // previous track's values.
      if(info != null) {
         this.activity.trackTitle = info.title;
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
      } else {
         this.activity.trackTitle = "";
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
      }

      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio602872.updateTrackInfo(this.activity);
      // Set after updateTrackInfo and before dialog 2 is shown, which displays the fields.
      this.activity.trackInfoLoaded = true;
      Audio602872.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
