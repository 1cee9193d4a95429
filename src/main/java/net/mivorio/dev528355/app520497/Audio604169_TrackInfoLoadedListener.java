/*
 * Receives a lookup result for a captured AudioItem and writes it into an Audio604169's track info
 * fields. Dialog 3 is removed and the lookup state is cleared first. The item supplies the title
 * and description, and the result supplies artist, album and year, which are blanked when it is
 * null. The old dialog is discarded just before dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio604169_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604169 audio;
    final AudioItem item;

    Audio604169_TrackInfoLoadedListener(Audio604169 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Clearing comes first so the fields set below are not wiped.
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;

        // With no lookup result, artist, album and year become empty strings rather than keeping
        // old values.
        if(trackInfo != null) {
            // The result's values are copied without checks, so a null artist, album or year
            // inside a non-null result is passed on as null.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }
        // The Shoutcast field is always cleared here, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }

}
