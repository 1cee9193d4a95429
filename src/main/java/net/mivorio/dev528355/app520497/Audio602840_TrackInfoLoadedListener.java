/*
 * TrackInfoListener tied to one Audio602840 and one AudioItem; onTrackInfo replaces dialog 3 with
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * the TrackInfo when one is given. The shoutcast field is always blank.
 */
package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602840 activity;
    final AudioItem item;

    Audio602840_TrackInfoLoadedListener(Audio602840 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.dismissLoadingDialog();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the track dialog. Artist, album and year are blanked so
        // values from an earlier track do not show.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are updated from the fields just set. The fallback runnable prepares the dialog
        // before this step, while here it is prepared after.
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after all track fields are set for this item.
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
