/*
 * Runnable for Audio604194 that builds the track info dialog from the AudioItem alone, without
 * lookup data.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description, and every other track info field
 * empty.
 */
final class Audio604194_TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Audio604194 activity;

    Audio604194_TrackInfoFallbackRunnable(Audio604194 activity,
                   AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // resetTrackInfoState and updateTrackInfoDialog run before any field is set. The loaded
        // listener instead updates the dialog after refreshing the views.
        activity.resetTrackInfoState();

        activity.updateTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
