package net.mivorio.dev528355.app520497;

/**
 * Fills only title and description from the item. The artist, album, year and shoutcast fields are
 * cleared.
 */
final class TrackInfoFallback implements Runnable {
    final Audio602950 owner;
    final AudioItem item;

    TrackInfoFallback(Audio602950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio602950.access$5000(this.owner);
        Audio602950.access$5200(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio602950.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
