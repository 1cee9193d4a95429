/*
 * Callback that receives the owner's fetched TrackInfo for one AudioItem. The item always supplies
 * title and description, trackInfo supplies artist, album and year when present, and the shoutcast
 * text ends up empty on every call.
 */
package net.mivorio.dev528355.app520497;

/**
 * Removes dialog 3, fills the owner's track-info fields from the item and trackInfo, then shows
 * dialog 2.
 */
final class Audio602825_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602825 owner;
    final AudioItem item;

    Audio602825_TrackInfoLoadedListener(Audio602825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearPendingRequest();
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.clearTrackInfoFields();
        this.owner.showingTrackInfo = true;
        // Unlike the fallback runnable, other dialogs are hidden only after every field is
        // written, just before dialog 2 is shown.
        this.owner.hideOtherDialogs();
        this.owner.showDialog(2);
    }
}
