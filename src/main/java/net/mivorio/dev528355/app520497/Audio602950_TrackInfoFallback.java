/*
 * Shows track info on an Audio602950 from the item alone, when no lookup result is used: dialog 3
 * is swapped for dialog 2, filled with the item's own title and description.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills only title and description from the item. The artist, album, year and shoutcast fields are
 * cleared.
 */
final class Audio602950_TrackInfoFallback implements Runnable {
    final Audio602950 owner;
    final AudioItem item;

    Audio602950_TrackInfoFallback(Audio602950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // This dialog refresh runs before any field below is written, so every value set
        // afterwards applies to the dialog that is about to be shown.
        this.owner.refreshTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        // Dialog 2 is shown last, once every field is set and showingTrackInfo is true.
        this.owner.showDialog(2);
    }
}
