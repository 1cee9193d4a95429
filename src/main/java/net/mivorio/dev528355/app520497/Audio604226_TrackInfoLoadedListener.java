/*
 * Receives track info looked up for one item and shows it in dialog 2 of the activity. The
 * progress dialog is closed and the lookup task cleared, the activity's fields are filled from the
 * item and the result, and the old dialog is dropped so that it is built again.
 */
package net.mivorio.dev528355.app520497;

final class Audio604226_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604226 activity;
    final AudioItem item;

    Audio604226_TrackInfoLoadedListener(Audio604226 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // All track info fields are set before resetTrackInfoScroll and showDialog(2), so both see the
        // new values.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.mTrackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than leaving them null.
        if (info != null) {
            activity.mTrackInfoArtist = info.artist;
            activity.mTrackInfoAlbum = info.album;
            activity.mTrackInfoYear = info.year;
        } else {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        // Stream details are always emptied on this path.
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.discardTrackInfoDialog();
        activity.mShowingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
