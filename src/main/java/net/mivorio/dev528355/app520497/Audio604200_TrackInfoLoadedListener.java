package net.mivorio.dev528355.app520497;

/**
 * Sets every track info field before showing dialog 2. A null lookup blanks artist, album and
 * year, so values from an earlier track do not remain.
 */
final class Audio604200_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604200 this$0;
    final AudioItem val$item;
    
    Audio604200_TrackInfoLoadedListener(Audio604200 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.stopLoading();
        this$0.trackInfoTitle = val$item.title;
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
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.dismissDialogs();
        this$0.showDialog(2);
    }
}
