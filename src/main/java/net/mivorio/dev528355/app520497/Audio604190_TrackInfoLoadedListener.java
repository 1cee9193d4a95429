/*
 * Turns a track-info lookup result for one item into Audio604190's track-info dialog. It closes
 * dialog 3 and clears the task, then takes title and description from the bound item and artist,
 * album and year from the result when there is one. Last, it resets the scroll, marks track info
 * as showing and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604190_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604190 audio;
    final AudioItem item;

    Audio604190_TrackInfoLoadedListener(Audio604190 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Called when the task completes. Fills in the track info and displays it.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        // Finish off filling in the track info
        audio.trackTitle = item.title; // Preserve the original title
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            // With no info these are cleared, so values from an earlier track do not remain.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        // Always cleared on this path, whether or not info arrived.
        audio.trackShoutcast = "";

        // The description comes from the playlist item
        audio.trackDescription = item.description;

        // Show the Track Info dialog
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // On this path the old dialog is discarded only after every field is set, just before
        // showDialog, unlike the fallback runnable, which discards it first.
        audio.discardTrackInfoDialog();
        audio.showDialog(2);
    }
}
