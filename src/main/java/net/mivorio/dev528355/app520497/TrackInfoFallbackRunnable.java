package net.mivorio.dev528355.app520497;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio602831 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio602831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends with the same fields as TrackInfoLoadedListener given null track info. Here
        // access$5200 runs before the fields are filled.
        audio.removeDialog(3);
        Audio602831.access$5000(audio);
        Audio602831.access$5200(audio);
        
        audio.trackTitle = item.title;
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackGenre = "";
        audio.trackNotes = "";
        audio.trackDescription = item.description;
        
        Audio602831.access$4700(audio);
        
        audio.trackInfoShown = true;

        audio.showDialog(2);
    }
}
