package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604171 this$0;
    final AudioItem val$item;
    
    Audio604171_TrackInfoLoadedListener(final Audio604171 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // With no track info, artist, album and year are set to empty strings, so nothing from a
        // previous track is shown.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Item-based info never carries Shoutcast text, so that field is always cleared.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.refreshTrackInfoText();
        // Set after all the fields are filled and before the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
