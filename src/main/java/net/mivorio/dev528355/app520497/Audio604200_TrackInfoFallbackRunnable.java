/*
 * Runnable for one item. run removes dialog 3, calls clearTrackInfoTask and
 * discardTrackInfoDialog, sets title and description from the item and the other four fields to
 * empty strings, then calls resetTrackInfoScroll and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the same fields as a null lookup result, but dismisses the other dialogs before setting
 * them rather than after.
 */
final class Audio604200_TrackInfoFallbackRunnable implements Runnable {

    final Audio604200 activity;
    final AudioItem item;
    
    Audio604200_TrackInfoFallbackRunnable(Audio604200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.discardTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it is already true when that call runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
