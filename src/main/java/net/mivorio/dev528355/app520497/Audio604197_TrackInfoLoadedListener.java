/*
 * Listener that presents details fetched for one track. It closes dialog 3 and clears the
 * activity's info. It then fills title and description from the item, and artist, album and year
 * from the TrackInfo, and updates the text. Finally it marks the dialog as showing, discards the
 * old info dialog and shows dialog 2, in that order.
 */
package net.mivorio.dev528355.app520497;

final class Audio604197_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604197 audio;
    final AudioItem item;

    Audio604197_TrackInfoLoadedListener (Audio604197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // When trackInfo is null, empty strings stand in so updateTrackInfoText never gets nulls.
        // The shoutcast text is always cleared.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoText();

        audio.showingTrackInfo = true;
        // The timer is stopped and showingTrackInfo is set before the dialog appears.
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
