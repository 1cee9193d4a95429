/*
 * Opens Audio602896's dialog 2 for an AudioItem when no lookup data is available, using the same
 * info fields the loaded listener fills. The owner and item are fixed at construction, and run
 * always follows one order: remove, reset, prepare, fill, refresh text, set the flag, then show.
 */
package net.mivorio.dev528355.app520497;

final class Audio602896_TrackInfoFallbackRunnable implements Runnable {
    final Audio602896 audio;
    final AudioItem item;

    Audio602896_TrackInfoFallbackRunnable(final Audio602896 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without track info: only title and description are filled, and the other fields
        // are cleared before dialog 2 opens.
        audio.removeDialog(3);

        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();

        audio.infoTitle = item.title;

        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoDescription = item.description;
        audio.infoComment = "";

        // Runs only after all six info fields are assigned, so it works from this item's values
        // and not from leftovers.
        audio.refreshTrackInfoText();
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
