/*
 * Turns a finished track info lookup into the activity's trackInfo fields and shows dialog 2 in
 * place of dialog 3. The title and description always come from the item given at construction.
 * Artist, album and year come from the TrackInfo only when it is not null.
 */
package net.mivorio.dev528355.app520497;

final class Audio602971_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602971 outer;
    final AudioItem item;

    Audio602971_TrackInfoLoadedListener(Audio602971 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        this.outer.dismissLoadingState();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, the artist, album and year fields are blanked so the views show
        // empty text rather than stale values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always emptied here, because no value from the TrackInfo goes into it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        // Set after the views are refreshed and before dialog 2 is shown.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDisplay();
        this.outer.showDialog(2);
    }
}
