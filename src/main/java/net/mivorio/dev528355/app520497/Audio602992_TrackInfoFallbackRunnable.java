/*
 * Fallback path of the track info lookup on Audio602992, used when only the item itself is
 * available. It resets the owner's task and dialog state, fills the track info fields from the
 * item, and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

// Shows the track info dialog with only the item's own title and description.
final class Audio602992_TrackInfoFallbackRunnable implements Runnable {
    final Audio602992 owner;
    final AudioItem item;

    Audio602992_TrackInfoFallbackRunnable(Audio602992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears the earlier dialog and fields before filling new ones.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // On this path discardTrackInfoDialog runs before the fields are filled. The loaded
        // listener calls it only after setting showingTrackInfo.
        owner.discardTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // There is no track info on this path, so only the item's title and description are
        // filled.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is already true when dialog 2 is requested on the next line.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
};
