/*
 * Copies a captured AudioItem's title and description into an Audio604168's track info fields,
 * then shows dialog 2, for the case where there is no lookup data. The owner and the item are
 * fixed at construction. run() removes dialog 3, calls the owner's reset and clear methods, writes
 * every field, resets the scroll and sets showingTrackInfo before it shows the dialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604168_ShowTrackRunnable implements Runnable {
    final Audio604168 owner;
    final AudioItem item;

    Audio604168_ShowTrackRunnable(Audio604168 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog flow as TrackInfoCallback but without lookup data, so artist,
        // album and year stay blank.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.clearTrackInfoState();
        // The title and description are taken from the item as they are, so a null in the item
        // reaches the owner's field unchanged.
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
