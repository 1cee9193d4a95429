/*
 * Callback that takes the TrackInfo fetched for one AudioItem, copies it into the Audio602941
 * activity's trackInfo fields and then shows dialog 2. The steps run in a fixed order: clear,
 * assign the fields, refresh the text, set showingTrackInfo, prepare the dialog, show it.
 */
package net.mivorio.dev528355.app520497;

final class Audio602941_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602941 activity;
    final AudioItem item;

    Audio602941_TrackInfoLoadedListener(Audio602941 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.activity.removeDialog(3);
        // Clearing comes before the assignments, so it cannot wipe the values set below.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings. The title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blanked, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoText();
        this.activity.showingTrackInfo = true;
        // Unlike the fallback runnable, the dialog is prepared after refreshTrackInfoText.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
