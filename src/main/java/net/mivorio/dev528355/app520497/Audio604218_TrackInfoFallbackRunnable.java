/*
 * Shows Audio604218's info dialog using only the item's own data. After removing dialog 3 and
 * ending the lookup, it takes the item's title and description and blanks artist, album, year and
 * station text. It then resets the scroll and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604218_TrackInfoFallbackRunnable implements Runnable {
    final Audio604218 outer;
    final AudioItem item;

    Audio604218_TrackInfoFallbackRunnable(Audio604218 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.discardTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoAvailable = true;
        this.outer.showDialog(2);
    }
}
