/*
 * Receives the outcome of a track info lookup for one item and shows it in the activity's dialog
 * 2. The item is kept from construction because the TrackInfo only carries artist, album and year;
 * the title and description always come from the item. Dialog 3 is removed and the fields are
 * cleared before anything is set. prepareTrackInfoDialog() runs only after every field and the
 * scroll position are in place, just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604171 activity;
    final AudioItem item;
    
    Audio604171_TrackInfoLoadedListener(final Audio604171 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        // With no track info, artist, album and year are set to empty strings, so nothing from a
        // previous track is shown.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Item-based info never carries Shoutcast text, so that field is always cleared.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set after all the fields are filled and before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
