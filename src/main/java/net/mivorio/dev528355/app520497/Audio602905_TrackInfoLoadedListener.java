/*
 * Fills the track-info fields of an Audio602905 for one AudioItem once its TrackInfo arrives, then
 * swaps the dialogs. The progress dialog (id 3) is removed, the fields are cleared and set from
 * the item and the TrackInfo, the text is refreshed, and dialog 2 is prepared and shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602905_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602905 audio;
    final AudioItem item;

    Audio602905_TrackInfoLoadedListener(Audio602905 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year so the dialog does not show values left over
     * from an earlier track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The title always comes from the item, never from trackInfo, so a track without tags
        // still shows its playlist title.
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	this.audio.trackInfoArtist = trackInfo.artist;
        	this.audio.trackInfoAlbum = trackInfo.album;
        	this.audio.trackInfoYear = trackInfo.year;
        } else {
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever trackInfo holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoText();
        // showingTrackInfo is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
