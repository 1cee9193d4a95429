/*
 * Receives a track-info lookup result for one item in Audio602811. Whether or not a TrackInfo
 * arrives, it removes dialog 3, takes the title and description from the item, blanks the
 * shoutcast text and opens dialog 2. Only artist, album and year depend on the result.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track-info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio602811_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602811 outer;
    final AudioItem item;

    Audio602811_TrackInfoLoadedListener(Audio602811 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so only the item's title and description are
        // shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, whether or not track info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // discardTrackInfoDialog() runs after the fields are filled and right before
        // showDialog(2); Audio602811_TrackInfoFallbackRunnable calls it before filling them.
        outer.discardTrackInfoDialog();
        outer.showDialog(2);
    }
}
