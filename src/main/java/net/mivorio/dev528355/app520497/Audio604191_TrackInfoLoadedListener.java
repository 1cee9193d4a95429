/*
 * Turns a looked-up TrackInfo for one item into Audio604191's track-info dialog. Title and
 * description come from the bound item and artist, album and year from the result. After the
 * summary is updated, the info dialog is refreshed and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604191_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604191 activity;
    final AudioItem item;

    Audio604191_TrackInfoLoadedListener(Audio604191 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings, so no values from the
        // previous item stay visible.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on this path whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateSummary();
        // showingTrackInfo is set before updateInfoDialog runs and before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.updateInfoDialog();
        activity.showDialog(2);
    }
}
