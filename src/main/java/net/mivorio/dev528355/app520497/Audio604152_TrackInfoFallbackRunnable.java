/*
 * Runnable that shows the activity's dialog 2 from the captured AudioItem alone, with empty
 * artist, album, year and shoutcast. It closes dialog 3, ends the fetch and discards the old
 * dialog 2 before filling the fields. The showDialog(2) call at the end therefore builds the
 * dialog anew, with the new values and a scroll position of zero.
 */
package net.mivorio.dev528355.app520497;

/** Runnable to display track info */
final class Audio604152_TrackInfoFallbackRunnable implements Runnable {
    final Audio604152 activity;
    final AudioItem item;

    @Override
    public final void run() {
        // Same fields as a null result in Audio604152_TrackInfoLoadedListener, but discardTrackInfoDialog runs here before the
        // fields are filled in.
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
        // Set before showDialog so the flag is already true when dialog 2 is built.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio604152_TrackInfoFallbackRunnable(Audio604152 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
