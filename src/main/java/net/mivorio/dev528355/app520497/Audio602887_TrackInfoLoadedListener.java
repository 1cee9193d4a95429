package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem aItem;
    final Audio602887 this$0;

    Audio602887_TrackInfoLoadedListener(Audio602887 Audio602887, AudioItem audioitem) {
        this$0 = Audio602887;
        aItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = aItem.title;
        // Without track info, artist, album and year are blanked, so values from an earlier track
        // do not remain.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = aItem.description;
        this$0.populateTrackInfo();
        // The flag is set before the views are refreshed and the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoViews();
        this$0.showDialog(2);
    }
}
