/*
 * Receives the TrackInfo read for one AudioItem and copies it, together with the item's title and
 * uri, into the fields of the outer Audio602986 activity. It then swaps progress dialog 3 for
 * dialog 2 so the info is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602986_TrackInfoLoadedListener
    implements TrackInfoListener {

    final Audio602986 outer;
    final AudioItem item;

    Audio602986_TrackInfoLoadedListener(final Audio602986 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fills the info fields for this item and then shows dialog 2, which reads them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.infoName = this.item.title;
        // A null TrackInfo still opens the dialog, with empty strings in the three metadata
        // fields.
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.year;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // The description is always cleared, because TrackInfo provides no description here.
        this.outer.infoDescription = "";
        this.outer.infoFile = this.item.uri;
        outer.refreshTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();

        this.outer.showDialog(2);

    }
}
