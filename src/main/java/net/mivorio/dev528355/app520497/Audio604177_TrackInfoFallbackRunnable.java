/*
 * Shows dialog 2 of an Audio604177 activity for one item that has no track-info result: dialog 3
 * is removed, the activity's detail fields are cleared, and title and uri are copied from the
 * item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604177_TrackInfoFallbackRunnable implements Runnable {
    final Audio604177 audio;
    final AudioItem item;

    Audio604177_TrackInfoFallbackRunnable(Audio604177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows details without track info: title and uri come from the item and everything else is
     * blank. prepareDialog runs here before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackFields();
        this.audio.prepareDialog();
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.year = "";
        this.audio.shoutcastInfo = "";
        this.audio.uri = this.item.uri;
        // The refreshed fields and detailsReady are both in place before showDialog(2) is called.
        this.audio.refreshDetailFields();
        this.audio.detailsReady = true;
        this.audio.showDialog(2);
    }
}
