package net.mivorio.dev528355.app520497;

/**
 * Fills the track info fields for val$a and swaps dialog 3 for dialog 2. A null trackInfo leaves
 * artist, album and year as empty strings, never null.
 */
final class Audio604167_TrackInfoLoadedListener implements TrackInfoListener {
    final /* synthetic */ Audio604167 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio604167_TrackInfoLoadedListener(Audio604167 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Views are updated before showDialog, so the dialog opens with the new values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
