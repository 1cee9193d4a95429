/*
 * Listener that receives a TrackInfo for the captured AudioItem and shows it in the activity's
 * dialog 2. The title and description always come from the item, and artist, album and year come
 * from the result when there is one; the shoutcast text is always cleared. The scroll is then
 * reset and the flag set before the old dialog is discarded and a new one shown.
 */
package net.mivorio.dev528355.app520497;

/** Listener for received track info */
final class Audio604152_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604152 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // Set before showDialog so the flag is already true when dialog 2 is built.
        activity.showingTrackInfo = true;
        activity.discardTrackInfoDialog();
        activity.showDialog(2);

    }

    Audio604152_TrackInfoLoadedListener(Audio604152 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
