/*
 * Receives the outcome of a track lookup for one Audio602869 item and shows it in dialog 2. Title
 * and description come from the item, artist, album and year from the lookup, and the shoutcast
 * field is always cleared. showingTrackInfo is set before the dialog is prepared and shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602869_TrackInfoCallback implements TrackInfoListener {
    final Audio602869 activity;
    final AudioItem item;

    Audio602869_TrackInfoCallback(Audio602869 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The stale dialog 3 is removed and state cleared before new fields are set. Views are
        // refreshed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank, while title and description always
        // come from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This listener never receives stream statistics, so the shoutcast field is emptied on
        // both the null and the non-null path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
