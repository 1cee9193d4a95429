/*
 * Shows track info for one AudioItem without any metadata: run() removes dialog 3, calls
 * clearTrackInfoTask() and discardTrackInfoDialog() on the Audio604153, writes the text fields
 * from the item or as empty strings, resets the scroll and sets showingTrackInfo, and only then
 * calls showDialog(2), so every field is in place before the dialog opens.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fallback without track info. Only the title and description come from the item, and every other
 * field is emptied before dialog 2 is shown.
 */
final class Audio604153_TrackInfoFallbackRunnable implements Runnable {

    final Audio604153 activity;

    final AudioItem item;

    Audio604153_TrackInfoFallbackRunnable(Audio604153 activity, AudioItem item) {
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
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
