/*
 * Fallback path of a track info lookup on Audio604215. When run, it removes dialog 3, resets track
 * info and prepares the dialog, and only then writes the fields from the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 in place of dialog 3 with only the item's title and description; all other track
 * fields are blank.
 */
final class Audio604215_TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // discardTrackInfoDialog is called only after every field is written, and the flag is set
        // just before dialog 2 opens.
        owner.discardTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio604215_TrackInfoFallbackRunnable(Audio604215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio604215 owner;
    final AudioItem item;
}
