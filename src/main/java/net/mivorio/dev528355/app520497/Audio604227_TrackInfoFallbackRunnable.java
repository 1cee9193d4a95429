/*
 * Opens the activity's track info dialog for one AudioItem without any fetched track data. It
 * first removes dialog 3 and calls the activity's clearTrackInfoTask and discardTrackInfoDialog.
 * It then writes the info fields and resets the scroll. infoDialogRequested is set before
 * showDialog(2) is called.
 */
package net.mivorio.dev528355.app520497;

final class Audio604227_TrackInfoFallbackRunnable implements Runnable {
    final Audio604227 activity;
    final AudioItem audioItem;

    Audio604227_TrackInfoFallbackRunnable(Audio604227 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Shows the same info dialog with no track data: artist, album, genre and comment are empty,
     * and only the item's title and description are filled in.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.discardTrackInfoDialog();
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.audioItem.description;
        this.activity.resetTrackInfoScroll();
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
