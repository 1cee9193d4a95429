/*
 * Receives the result of one item's track-info lookup and swaps dialog 3 for dialog 2 in
 * Audio602808. Artist, album and year come from the TrackInfo when one arrives and are blanked on
 * null. The title and description always come from the AudioItem fixed at construction, and the
 * comment is always blank.
 */
package net.mivorio.dev528355.app520497;

final class Audio602808_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602808 audio;
    final AudioItem item;

    Audio602808_TrackInfoLoadedListener(Audio602808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.infoTitle = this.item.title;
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoYear = result.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment is always cleared, and the description comes from the item rather than the
        // loaded info.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.refreshTrackInfoText();
        this.audio.trackInfoShown = true;
        // prepareTrackInfoDialog() comes after all fields are set and just before showDialog(2);
        // the fallback runnable calls it before setting them.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
