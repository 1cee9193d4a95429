/*
 * Runnable that opens dialog 2 for an AudioItem on Audio604212 without fetched metadata. After it
 * removes dialog 3 and clears the track info task, it fills only the title and description and
 * blanks the rest.
 */
package net.mivorio.dev528355.app520497;

final class Audio604212_TrackInfoFallbackRunnable implements Runnable {
    final Audio604212 audio;
    final AudioItem item;

    Audio604212_TrackInfoFallbackRunnable(Audio604212 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
            audio.removeDialog(3);
            audio.clearTrackInfoTask();
            // Here prepareTrackInfo runs before the fields are filled, whereas the ready listener
            // calls it after.
            audio.prepareTrackInfo();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum  = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.discardTrackInfoDialog();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
    }
}
