/*
 * Runnable that opens dialog 2 for an AudioItem on Audio604213 with no fetched track info. The
 * title comes from the item and the location from its uri. Artist, album, genre and comment are
 * blank.
 */
package net.mivorio.dev528355.app520497;

final class Audio604213_TrackInfoFallbackRunnable implements Runnable {
    final Audio604213 activity;
    final AudioItem item;

    Audio604213_TrackInfoFallbackRunnable(Audio604213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio604213.clearPendingTrackInfo(this.activity);
        // Player controls are refreshed before showingTrackInfo is set, unlike in the loaded
        // listener, where the refresh comes after.
        Audio604213.refreshPlayerControls(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoLocation = this.item.uri;
        Audio604213.updateTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
