/*
 * Turns a TrackInfoListener callback for one item into the track info shown by an Audio602950. It
 * removes progress dialog 3, combines the item's title and description with the artist, album and
 * year from the lookup, and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602950_TrackInfoReadyListener implements TrackInfoListener {
    final Audio602950 owner;
    final AudioItem item;

    Audio602950_TrackInfoReadyListener(Audio602950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // The title always comes from the item and never from the lookup result, so it is present
        // even when trackInfo is null.
        this.owner.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings, so these fields are never null from this path.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always cleared, whether or not trackInfo is present.
        this.owner.trackInfoShoutcast = "";
        // The description also comes from the item, so it is shown whether or not the lookup found
        // anything.
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        // Called after the fields are filled here, whereas Audio602950_TrackInfoFallback calls it
        // before filling them.
        this.owner.refreshTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
