/*
 * Runnable that opens dialog 2 for an item that has no TrackInfo. It closes dialog 3, dismisses
 * the loading dialog and prepares the track dialog, sets only title and description, then updates
 * the views.
 */
package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoFallbackRunnable implements Runnable {
    final Audio602840 activity;
    final AudioItem item;

    Audio602840_TrackInfoFallbackRunnable(Audio602840 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissLoadingDialog();
        this.activity.prepareTrackDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // updateTrackViews comes after every field is assigned, so all six values are current when
        // it runs.
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
