/*
 * Opens Audio604182's track info dialog 2 for an item when no metadata was obtained. It removes
 * dialog 3 and runs the activity's reset and refresh helpers first. Only the title and description
 * then come from the item, and the other four fields are emptied. Finally the labels are updated
 * and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoFallbackRunnable implements Runnable {

    final Audio604182 activity;
    final AudioItem item;

    Audio604182_TrackInfoFallbackRunnable(Audio604182 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.refreshTrackView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
