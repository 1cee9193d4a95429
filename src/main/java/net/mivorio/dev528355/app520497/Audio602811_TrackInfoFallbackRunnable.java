/*
 * Handles a track-info request in Audio602811 that produced no metadata. It removes dialog 3,
 * calls clearTrackInfoTask() and discardTrackInfoDialog(), and fills the fields from the item
 * alone. It then marks the info as showing and opens dialog 2, so the user sees the title and
 * description with every other section blank.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description. This runs the same helper calls as
 * Audio602811_TrackInfoLoadedListener, but discardTrackInfoDialog comes before the fields are set.
 */
final class Audio602811_TrackInfoFallbackRunnable implements Runnable {
    final Audio602811 outer;
    final AudioItem item;

    Audio602811_TrackInfoFallbackRunnable(Audio602811 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.discardTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // showingTrackInfo is set before showDialog(2), in the same place as in the loaded
        // listener.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
