package net.mivorio.dev528355.app520497;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio602831 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio602831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        
        Audio602831.access$5000(audio);

        audio.trackTitle = item.title;
        
        // Null track info blanks album, artist and genre so values from a previous track do not
        // remain.
        if(trackInfo != null) {
            audio.trackAlbum = trackInfo.album;
            audio.trackArtist = trackInfo.artist;
            audio.trackGenre = trackInfo.genre;
        }  else {
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackGenre = "";
        }
        audio.trackNotes = "";
        audio.trackDescription = item.description;

        Audio602831.access$4700(audio);
        
        // The flag is set before access$5200 runs and before dialog 2 opens.
        audio.trackInfoShown = true;
        Audio602831.access$5200(audio);

        audio.showDialog(2);

    }
}
