/*
 * Receives the result of a metadata lookup for one item on Audio604182 and shows it in dialog 2.
 * The steps run in a fixed sequence: resetTrackInfo before any field is filled, updateTrackLabels
 * after all of them, and refreshTrackView only once showingTrackInfo is true, just before
 * showDialog(2).
 */
package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604182 activity;
    final AudioItem item;

    Audio604182_TrackInfoLoadedListener(Audio604182 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the item's title and description. With null info,
     * artist, album and year are set empty rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast field is emptied whatever info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackLabels();
        activity.showingTrackInfo = true;
        activity.refreshTrackView();
        activity.showDialog(2);
    }
}
