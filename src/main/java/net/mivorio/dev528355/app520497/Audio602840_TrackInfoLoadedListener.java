package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602840 val$audio602840;
    final AudioItem val$item;

    Audio602840_TrackInfoLoadedListener(Audio602840 audio602840, AudioItem audioItem) {
        this.val$audio602840 = audio602840;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.val$audio602840.removeDialog(3);
        this.val$audio602840.dismissLoadingDialog();
        this.val$audio602840.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the track dialog. Artist, album and year are blanked so
        // values from an earlier track do not show.
        if (ti != null) {
            this.val$audio602840.trackInfoArtist = ti.artist;
            this.val$audio602840.trackInfoAlbum = ti.album;
            this.val$audio602840.trackInfoYear = ti.year;
        } else {
            this.val$audio602840.trackInfoArtist = "";
            this.val$audio602840.trackInfoAlbum = "";
            this.val$audio602840.trackInfoYear = "";
        }
        this.val$audio602840.trackInfoShoutcast = "";
        this.val$audio602840.trackInfoDescription = this.val$item.description;
        this.val$audio602840.updateTrackViews();
        this.val$audio602840.showingTrackInfo = true;
        // The dialog is prepared only after all track fields are set for this item.
        this.val$audio602840.prepareTrackDialog();
        this.val$audio602840.showDialog(2);
    }
}
