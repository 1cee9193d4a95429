package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoFallbackRunnable implements Runnable {

    final Audio602968 val$this;
    final AudioItem val$item;

    Audio602968_TrackInfoFallbackRunnable(final Audio602968 audio602968, final AudioItem item) {
        val$this = audio602968;
        val$item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blank.
        val$this.removeDialog(3);
        val$this.clearTrackInfo();
        val$this.resetTrackInfoState();
        val$this.trackInfoTitle = val$item.title;
        val$this.trackInfoArtist = "";
        val$this.trackInfoAlbum = "";
        val$this.trackInfoYear = "";
        val$this.trackInfoShoutcast = "";
        val$this.trackInfoDescription = val$item.description;
        val$this.updateTrackInfoFields();
        val$this.showingTrackInfo = true;
        val$this.showDialog(2);
    }
}
