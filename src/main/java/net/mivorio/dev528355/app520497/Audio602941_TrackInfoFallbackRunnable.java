/*
 * Runnable that shows track dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast left blank. It works entirely through the Audio602941
 * activity's trackInfo fields and methods.
 */
package net.mivorio.dev528355.app520497;

final class Audio602941_TrackInfoFallbackRunnable implements Runnable {
    final Audio602941 activity;
    final AudioItem item;

    Audio602941_TrackInfoFallbackRunnable(Audio602941 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Shows the track dialog from the item alone. Every lookup field is cleared, so no values from
     * an earlier item remain.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order used by
        // the loaded listener.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        // The flag is already true when showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
