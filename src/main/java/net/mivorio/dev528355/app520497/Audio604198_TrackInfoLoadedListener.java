/*
 * Listener that, when onTrackInfo is called for the item it was built with, writes the activity's
 * shared track info fields and then replaces dialog 3 with dialog 2. Title and description always
 * come from the item, while artist, album and year come from the TrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604198_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604198 activity;
    private final AudioItem item;

    Audio604198_TrackInfoLoadedListener(Audio604198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.discardTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
