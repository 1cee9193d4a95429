/*
 * Callback that, once track details for one AudioItem arrive, copies them into the track-info
 * fields of an Audio602995 and switches from the progress dialog 3 to the info dialog 2. The
 * constructor binds the activity and the item. onTrackInfo() ends the running fetch, takes the
 * title and description from the item and artist, album and year from the result, resets the
 * scroll position and marks the info as shown before opening the dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio602995_TrackInfoLoadedListener implements TrackInfoListener
{

    Audio602995_TrackInfoLoadedListener(Audio602995 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the fetch cleared before any field changes, and the old info
        // dialog is discarded only after every field is set, right before showDialog(2).
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // With null trackInfo, artist, album and year are blanked so the previous track's values
        // do not remain. The shoutcast field is always cleared and the description always comes
        // from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio602995 audio;
    final AudioItem item;
}
