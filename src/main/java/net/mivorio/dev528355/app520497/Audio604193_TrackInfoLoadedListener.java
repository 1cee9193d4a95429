package net.mivorio.dev528355.app520497;

final class Audio604193_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604193 this$0;
    final AudioItem val$item;

    Audio604193_TrackInfoLoadedListener(Audio604193 audio604193, AudioItem audioItem) {
        this.this$0 = audio604193;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
        // year so that values from an earlier track do not remain. Shoutcast is always blank here.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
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
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before showDialog so that dialog creation sees track info as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackDialog();
        this.this$0.showDialog(2);
    }
}
