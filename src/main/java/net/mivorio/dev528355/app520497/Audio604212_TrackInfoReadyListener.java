/*
 * Listener that receives the TrackInfo for one AudioItem and shows it in dialog 2 on Audio604212.
 * Title and description come from the item. Artist, album and year come from the TrackInfo, or are
 * blank when it is null.
 */
package net.mivorio.dev528355.app520497;

final class Audio604212_TrackInfoReadyListener implements TrackInfoListener {
    final Audio604212 audio;
    final AudioItem item;

    Audio604212_TrackInfoReadyListener(Audio604212 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the track info task is cleared before any field is written.
            audio.removeDialog(3);
            audio.clearTrackInfoTask();
            audio.trackTitle = item.title;
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum  = trackInfo.album;
                audio.trackYear = trackInfo.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            // Shoutcast is cleared on both paths, so TrackInfo never supplies it.
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.discardTrackInfoDialog();
            audio.showingTrackInfo = true;
            // Called after the labels are filled and before the dialog is shown.
            audio.prepareTrackInfo();
            audio.showDialog(2);
    }
}
