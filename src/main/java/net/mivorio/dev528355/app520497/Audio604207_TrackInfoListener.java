/*
 * Handles a finished track info lookup for one item by closing dialog 3, filling the outer
 * screen's track fields, then discarding the old dialog and opening dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604207_TrackInfoListener implements TrackInfoListener {
    final Audio604207 outer;
    final AudioItem item;

    Audio604207_TrackInfoListener(Audio604207 audio604207, AudioItem item) {
        super();

        outer = audio604207;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();

        outer.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null; the title
        // and description always come from the item.
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.discardTrackInfoDialog();
        outer.showDialog(2);
    }
}
