/*
 * Listener for one item. onTrackInfo removes dialog 3, calls clearTrackInfoTask, writes title and
 * description from the item and artist, album and year from the TrackInfo, and empties shoutcast
 * on both branches.
 */
package net.mivorio.dev528355.app520497;

/**
 * Sets every track info field before showing dialog 2. A null lookup blanks artist, album and
 * year, so values from an earlier track do not remain.
 */
final class Audio604200_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604200 activity;
    final AudioItem item;
    
    Audio604200_TrackInfoLoadedListener(Audio604200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // discardTrackInfoDialog runs here after all fields and showingTrackInfo are set, whereas
        // the fallback runnable calls it before writing them; in both it comes before
        // showDialog(2).
        activity.discardTrackInfoDialog();
        activity.showDialog(2);
    }
}
