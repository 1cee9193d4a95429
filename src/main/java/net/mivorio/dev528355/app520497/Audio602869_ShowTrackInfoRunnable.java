/*
 * Fallback to dialog 2 for Audio602869 when only the item is known. Dialog 3 is removed,
 * track-info state cleared and dialog 2 prepared; then title and description are copied from the
 * item and the other four fields emptied before the views are refreshed and the dialog shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602869_ShowTrackInfoRunnable implements Runnable {
    final Audio602869 activity;
    final AudioItem item;

    Audio602869_ShowTrackInfoRunnable(Audio602869 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description, with no lookup result. Unlike
        // TrackInfoCallback, the dialog is prepared before fields are filled.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
