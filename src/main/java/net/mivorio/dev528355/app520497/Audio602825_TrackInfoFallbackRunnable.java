/*
 * Runnable that ends an Audio602825 track-info request without fetched data. It removes dialog 3
 * and calls clearPendingRequest() and hideOtherDialogs() before any field is written, so dialog 2
 * opens with no older dialog left over. The shoutcast text is cleared along with artist, album and
 * year.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description, the same result as
 * Audio602825_TrackInfoLoadedListener when trackInfo is null.
 */
final class Audio602825_TrackInfoFallbackRunnable implements Runnable {
    final Audio602825 owner;
    final AudioItem item;

    Audio602825_TrackInfoFallbackRunnable(Audio602825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingRequest();
        this.owner.hideOtherDialogs();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.clearTrackInfoFields();
        // Set before showDialog(2), so the flag is already true when dialog 2 is created and
        // prepared.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
