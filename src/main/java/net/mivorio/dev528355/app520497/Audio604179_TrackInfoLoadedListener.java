/*
 * Listener created for one item that turns a TrackInfo lookup result into the Audio604179 info
 * dialog. onTrackInfo takes the title and description from the item and the artist, album and year
 * from the result. It pushes them into the views with updateTrackInfoViews and marks the dialog as
 * showing.
 */
package net.mivorio.dev528355.app520497;

final class Audio604179_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio604179 audio;
    final AudioItem item;

    Audio604179_TrackInfoLoadedListener(final Audio604179 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio604179.clearTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blank instead of left over from an
        // earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A TrackInfo carries no Shoutcast statistics, so that field is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio604179.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Here the state is reset after the fields are filled, which is the reverse of
        // Audio604179_ShowTrackInfoTask.
        Audio604179.resetTrackInfoState(audio);
        audio.showDialog(2);
    }
}
