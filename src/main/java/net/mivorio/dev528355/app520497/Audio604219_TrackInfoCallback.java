/*
 * Receives the result of a track-info lookup for one AudioItem and turns it into the details
 * dialog. The title and description always come from the item, while artist, album and year come
 * from the TrackInfo when one is given. Dialog 3 is removed and the values are written straight
 * into the activity's fields before dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track-details dialog once track info arrives, replacing the loading dialog.
 */
final class Audio604219_TrackInfoCallback implements TrackInfoListener {
    Audio604219_TrackInfoCallback(final Audio604219 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // dialog 3: loading, dialog 2: track details
        activity.removeDialog(3);
        Audio604219.resetTrackDialog(activity);
        activity.title = track.title;
        // When info is missing, the artist, album and year fields are set to blank instead of
        // left holding the previous track's values.
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.trackYear = info.year;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.trackYear = "";
        }
        // The shoutcast field is blanked in both branches, because TrackInfo supplies nothing for
        // it here.
        activity.trackShoutcast = "";
        activity.trackDescription = track.description;
        Audio604219.resetTrackInfoScroll(activity);
        activity.trackInfoShown = true;
        // Unlike the fallback runnable, preparation happens after the fields are filled.
        Audio604219.prepareTrackDialog(activity);
        // Shown only after every field is set, so the dialog never displays a mix of old and new
        // values.
        activity.showDialog(2);
    }

    private final Audio604219 activity;
    private final AudioItem track;
}
