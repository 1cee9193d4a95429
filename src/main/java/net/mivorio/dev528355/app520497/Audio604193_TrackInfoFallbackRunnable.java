/*
 * Runnable that fills Audio604193's track info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank. It then refreshes the views, sets showingTrackInfo and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604193_TrackInfoFallbackRunnable implements Runnable {
    final Audio604193 activity;
    final AudioItem item;

    Audio604193_TrackInfoFallbackRunnable(Audio604193 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback shows only the item's title and description. It calls prepareTrackDialog
        // before the fields are filled, unlike the TrackInfoListener path.
        this.activity.removeDialog(3);
        // clearTrackInfo is called before any field is assigned, so it cannot wipe the values
        // written below.
        this.activity.clearTrackInfo();
        this.activity.prepareTrackDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        // showingTrackInfo is set before showDialog(2), as in the loaded listener.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
