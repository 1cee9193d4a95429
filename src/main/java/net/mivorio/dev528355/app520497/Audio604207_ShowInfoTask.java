/*
 * Opens dialog 2 for one item using only its own title and description, after removing dialog 3
 * and clearing the old task and dialog. The other text fields are blanked and the scroll is reset
 * first.
 */
package net.mivorio.dev528355.app520497;

final class Audio604207_ShowInfoTask implements Runnable {
    Audio604207_ShowInfoTask(Audio604207 audio604207, AudioItem item) {
        outer = audio604207;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.discardTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio604207 outer;
    final AudioItem item;
}
