/*
 * Fills an Audio602986 activity's track info fields from one AudioItem alone, for when no track
 * data can be read, then opens dialog 2 in place of progress dialog 3. Both references are fixed
 * at construction.
 */
package net.mivorio.dev528355.app520497;

final class Audio602986_TrackInfoFallbackRunnable
    implements Runnable {

    final Audio602986 outer;
    final AudioItem item;

    Audio602986_TrackInfoFallbackRunnable(final Audio602986 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback with no track data: only the name and file are filled, and the remaining info
     * fields are cleared before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // Dropping dialog 2 here makes the later showDialog(2) build it afresh for this item.
        this.outer.prepareTrackInfoDialog();
        this.outer.infoName = this.item.title;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoDescription = "";
        this.outer.infoFile = this.item.uri;
        outer.refreshTrackInfoText();
        this.outer.showingTrackInfo = true;

        // Every field is set before showDialog, so the dialog never shows values from an earlier
        // item.
        this.outer.showDialog(2);

    }
}
