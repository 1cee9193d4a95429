/*
 * Turns a finished track-info lookup into Audio604221's details dialog. After dialog 3 is removed
 * and the state reset, it stores the item's uri and description and takes title, artist and album
 * from the TrackInfo when one arrives. It then pushes the fields to the views and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604221_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604221 audio;
    final AudioItem item;

    Audio604221_TrackInfoLoadedListener(Audio604221 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.infoLocation = this.item.uri;
        // A null result clears title, artist and album so values from a previously shown track are
        // not displayed.
        if (trackInfo != null) {
            this.audio.trackInfoTitle = trackInfo.title;
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
        } else {
            this.audio.trackInfoTitle = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
        }
        // The comment is always cleared, because TrackInfo supplies no comment here.
        this.audio.infoComment = "";
        // The description always comes from the item, never from the TrackInfo.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfoToViews();
        // All info fields are set before showDialog(2) so the dialog is built from this track.
        this.audio.showingTrackInfo = true;
        // Preparation runs after the fields are applied, whereas the fallback runnable prepares
        // before filling them.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
