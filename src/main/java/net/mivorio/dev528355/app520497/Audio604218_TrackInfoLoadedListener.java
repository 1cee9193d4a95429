/*
 * Receives a finished track info lookup for one item on Audio604218 and shows it. It removes
 * dialog 3 and ends the task. Artist, album and year come from the result, while title and
 * description come from the item. It then resets the scroll, sets trackInfoAvailable and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604218_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604218 outer;
    final AudioItem item;

    Audio604218_TrackInfoLoadedListener(Audio604218 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.infoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings rather than keeping
        // values from an earlier track.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoAvailable = true;
        // Unlike the fallback runnable, the old info dialog is discarded only after every field is
        // set, right before dialog 2 is shown.
        this.outer.discardTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
