/*
 * Switches the Audio602884 activity from the progress dialog to the info dialog once track info
 * for one item arrives. The trackInfo fields are cleared, filled from the item and the result,
 * bound and prepared before dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602884_TrackInfoCallback implements TrackInfoListener {
    final Audio602884 audio;
    final AudioItem item;

    Audio602884_TrackInfoCallback(Audio602884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 shows the info. A null result leaves artist, album
        // and year blank. Title and description always come from the item.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // trackInfoShoutcast is emptied even when a result is present, so nothing from an earlier
        // item remains in it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }
}
