/*
 * Runnable that opens dialog 2 for one AudioItem without using any TrackInfo. It closes dialog 3,
 * clears the loading state and resets the player, then fills the fields from the item alone.
 */
package net.mivorio.dev528355.app520497;

/**
 * Same result as having no track info, except resetPlayer runs before the fields are filled in.
 */
final class Audio602834_TrackInfoFallbackRunnable implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearLoadingState();
        audio.resetPlayer();
        audio.trackTitle = item.title;
        audio.artistName = "";
        audio.albumName = "";
        audio.trackYear = "";
        audio.extraInfo = "";
        audio.trackDescription = item.description;
        audio.showTrackDetails();
        // loaded is set only after showTrackDetails has run on the newly filled fields.
        audio.loaded = true;
        audio.showDialog(2);
    }

    final Audio602834 audio;
    final AudioItem item;

    Audio602834_TrackInfoFallbackRunnable(Audio602834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
