/*
 * Shows the Audio602887 info dialog with only the item's own title and description when no track
 * info can be had, after clearing the fetch state and closing the progress dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio602887 activity;

    Audio602887_TrackInfoFallbackRunnable(Audio602887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The views are refreshed right after clearing, before the new title and description are
        // filled in.
        activity.refreshTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        // The flag is set before showDialog(2), as on the loaded-info path.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
