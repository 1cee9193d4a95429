/*
 * Fills an Audio604170's track info fields from a captured AudioItem when there is no lookup data,
 * then shows dialog 2. run() removes dialog 3, clears the lookup task and discards the old dialog
 * before it writes the fields. Dialog 2 then shows the title and description from the item, with
 * every other field blank.
 */
package net.mivorio.dev528355.app520497;

final class Audio604170_ShowTrackInfoRunnable implements Runnable {
    final Audio604170 owner;
    final AudioItem item;

    Audio604170_ShowTrackInfoRunnable(Audio604170 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as TrackInfoCallback with null info: only the name and URL come from the
        // item, and every other field is blanked.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.discardTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
