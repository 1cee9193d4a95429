/*
 * Shows dialog 2 for an item whose track details could not be read. The activity's loading state
 * is dismissed and its display is prepared, and then the fields are filled from the item alone.
 * The item is fixed at construction, so each request needs a runnable of its own.
 */
package net.mivorio.dev528355.app520497;

final class Audio602971_TrackInfoFallbackRunnable implements Runnable {
    final Audio602971 outer;
    final AudioItem item;

    Audio602971_TrackInfoFallbackRunnable(Audio602971 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then fills dialog 2 with the item's own title and description only.
        this.outer.removeDialog(3);
        this.outer.dismissLoadingState();
        this.outer.prepareTrackInfoDisplay();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info available, these are blanked so no previous track's values remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        // Set before showDialog(2), so the flag already holds when the dialog is prepared and
        // shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
