/*
 * Receives the outcome of a track info lookup for one item, copies it into the activity's
 * trackInfo fields and shows dialog 2. The item always supplies the title and the description.
 * Artist, album and year come from the TrackInfo when there is one, and the shoutcast text is
 * always emptied.
 */
package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoLoadedListener implements TrackInfoListener {

    final Audio602968 activity;
    final AudioItem item;

    Audio602968_TrackInfoLoadedListener(final Audio602968 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown. Old fields are cleared first, so nothing
        // from the previous track remains.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null track still opens dialog 2. Only the three lookup fields are then empty.
        if(track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
