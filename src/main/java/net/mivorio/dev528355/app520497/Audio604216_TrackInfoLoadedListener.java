/*
 * Ends an Audio604216 track info lookup. It resets the activity's track info, copies in the item's
 * title and description plus any artist, album and year from the loaded TrackInfo, and then swaps
 * the progress dialog for the info dialog. Every field is written before prepareTrackInfoDialog
 * runs, so whatever that method reads already belongs to the new item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604216_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604216 audio;
    final AudioItem item;

    Audio604216_TrackInfoLoadedListener(Audio604216 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio604216.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null, so the
        // views get blank text.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item's info.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio604216.discardTrackInfoDialog(audio);
        // The flag is set before showDialog.
        audio.showingTrackInfo = true;
        Audio604216.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

}
