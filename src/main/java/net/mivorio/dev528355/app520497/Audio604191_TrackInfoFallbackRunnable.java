/*
 * Shows dialog 2 on Audio604191 for an item whose details could not be looked up. After removing
 * dialog 3 and clearing the stored info, it fills the fields from the item alone, updates the
 * summary, marks track info as showing and opens the dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604191_TrackInfoFallbackRunnable implements Runnable {
    final Audio604191 activity;
    final AudioItem item;

    Audio604191_TrackInfoFallbackRunnable(Audio604191 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item title and description. Artist, album, year and shoutcast are
        // left empty.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // updateInfoDialog runs here before the fields are filled and before showingTrackInfo is set.
        activity.updateInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateSummary();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
