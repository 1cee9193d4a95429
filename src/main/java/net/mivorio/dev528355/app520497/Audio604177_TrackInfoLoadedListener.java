/*
 * Receives a TrackInfo for one item and shows it in the Audio604177 activity: dialog 3 is removed,
 * the detail fields are cleared and refilled, and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604177_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604177 audio;
    final AudioItem item;

    Audio604177_TrackInfoLoadedListener(Audio604177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Title and uri always come from the item. A null trackInfo blanks artist, album and year.
     * prepareDialog runs only after every field is filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackFields();
        this.audio.title = this.item.title;
        if (trackInfo != null) {
            this.audio.artist = trackInfo.artist;
            this.audio.album = trackInfo.album;
            this.audio.year = trackInfo.year;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.year = "";
        }
        // shoutcastInfo is blanked on both paths, so stream details from an earlier item never
        // appear with this one.
        this.audio.shoutcastInfo = "";
        this.audio.uri = this.item.uri;
        this.audio.refreshDetailFields();
        // detailsReady is raised before prepareDialog and showDialog(2) run.
        this.audio.detailsReady = true;
        this.audio.prepareDialog();
        this.audio.showDialog(2);
    }
}
