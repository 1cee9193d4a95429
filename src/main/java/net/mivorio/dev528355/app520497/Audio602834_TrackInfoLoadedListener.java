/*
 * TrackInfoListener bound to one Audio602834 and one AudioItem. It clears the loading state, then
 * takes title and description from the item and artist, album and year from the TrackInfo. It
 * updates the details display before resetPlayer runs.
 */
package net.mivorio.dev528355.app520497;

/**
 * Closes dialog 3, fills in the track fields, then shows dialog 2.
 */
final class Audio602834_TrackInfoLoadedListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.trackTitle = item.title;
        // Null info leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            audio.artistName = info.artist;
            audio.albumName = info.album;
            audio.trackYear = info.year;
        } else {
            audio.artistName = "";
            audio.albumName = "";
            audio.trackYear = "";
        }
        // extraInfo is blanked on every call, since no TrackInfo field feeds it.
        audio.extraInfo = "";
        audio.trackDescription = item.description;
        audio.showTrackDetails();
        // loaded is set after showTrackDetails and before resetPlayer.
        audio.loaded = true;
        // resetPlayer runs after the fields are filled, the reverse of the fallback runnable's
        // order.
        audio.resetPlayer();
        audio.showDialog(2);
    }

    final Audio602834 audio;
    final AudioItem item;

    Audio602834_TrackInfoLoadedListener(Audio602834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
