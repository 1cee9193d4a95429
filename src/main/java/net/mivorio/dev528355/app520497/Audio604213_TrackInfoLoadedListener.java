/*
 * Listener that receives fetched TrackInfo for one AudioItem and opens dialog 2 on Audio604213. It
 * fills the activity's trackInfo fields, taking the title and location from the item and the
 * artist, album and genre from the TrackInfo. It then updates the dialog and the player controls
 * in a fixed order before showing the dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604213_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604213 activity;
    final AudioItem item;

    Audio604213_TrackInfoLoadedListener(Audio604213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, not just dismissed, so it is rebuilt the next time it is shown.
        // Dialog 2 must see the fields set below before it opens.
        this.activity.removeDialog(3);
        // Pending track info is cleared before the new fields are written.
        Audio604213.clearPendingTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank. The comment is
        // always blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoLocation = this.item.uri;
        // updateTrackInfoDialog runs only after every field, including location, has been
        // assigned.
        Audio604213.updateTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        // The controls are refreshed after showingTrackInfo is set, so they reflect the open
        // dialog.
        Audio604213.refreshPlayerControls(this.activity);
        this.activity.showDialog(2);
    }
}
