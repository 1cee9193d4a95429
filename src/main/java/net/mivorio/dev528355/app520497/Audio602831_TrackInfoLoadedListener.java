/*
 * Listener that receives the fetched track info for one item and moves the activity from progress
 * dialog 3 to info dialog 2. The title and description always come from the item. Album, artist
 * and year come from the track info when it is non-null. Notes are always blank. The display text
 * is refreshed before the shown flag is set and the dialog is prepared and opened.
 */
package net.mivorio.dev528355.app520497;

final class Audio602831_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio602831 audio;
    final AudioItem item;

    Audio602831_TrackInfoLoadedListener(Audio602831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        
        audio.clearTrackInfo();

        audio.trackTitle = item.title;
        
        // Null track info blanks album, artist and year so values from a previous track do not
        // remain.
        if(trackInfo != null) {
            audio.trackAlbum = trackInfo.album;
            audio.trackArtist = trackInfo.artist;
            audio.trackYear = trackInfo.year;
        }  else {
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackYear = "";
        }
        audio.trackNotes = "";
        audio.trackDescription = item.description;

        // The text is rebuilt only after every field has been assigned, so it never mixes old and
        // new values.
        audio.refreshTrackInfoText();
        
        // The flag is set before prepareTrackInfoDialog runs and before dialog 2 opens.
        audio.trackInfoShown = true;
        audio.prepareTrackInfoDialog();

        audio.showDialog(2);

    }
}
