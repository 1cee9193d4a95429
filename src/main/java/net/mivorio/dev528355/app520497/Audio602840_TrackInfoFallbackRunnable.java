package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoFallbackRunnable implements Runnable {
    final Audio602840 val$audio602840;
    final AudioItem val$item;

    Audio602840_TrackInfoFallbackRunnable(Audio602840 audio602840, AudioItem audioItem) {
        this.val$audio602840 = audio602840;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.val$audio602840.removeDialog(3);
        this.val$audio602840.dismissLoadingDialog();
        this.val$audio602840.prepareTrackDialog();
        this.val$audio602840.trackInfoTitle = this.val$item.title;
        this.val$audio602840.trackInfoArtist = "";
        this.val$audio602840.trackInfoAlbum = "";
        this.val$audio602840.trackInfoYear = "";
        this.val$audio602840.trackInfoShoutcast = "";
        this.val$audio602840.trackInfoDescription = this.val$item.description;
        this.val$audio602840.updateTrackViews();
        this.val$audio602840.showingTrackInfo = true;
        this.val$audio602840.showDialog(2);
    }
}
