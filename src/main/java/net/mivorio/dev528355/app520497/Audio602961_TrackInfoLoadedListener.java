/*
 * Receives the track info for one captured item and shows it on the Audio602961 activity. Both
 * progress dialogs are closed first, then the metadata fields are filled from the item and the
 * result, artwork is updated, the view is refreshed and info dialog 2 is shown. Both fields are
 * final, so one instance always applies its results to the same activity and item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602961_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602961 owner;
    final AudioItem pendingTrack;

    Audio602961_TrackInfoLoadedListener(Audio602961 activity, AudioItem item) {
        owner = activity;
        pendingTrack = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes before anything else, so the progress dialog never stays up above the info
        // dialog.
        owner.removeDialog(3);

        // Dismiss the progress dialog
        owner.dismissProgressDialog();

        // Remember the new metadata
        owner.trackInfoTitle = pendingTrack.title;
        // Title and description always come from the pending track. Only artist, album and year
        // depend on the result, and they become empty strings when it is null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = pendingTrack.description;

        // Update any info or artwork available
        owner.setTrackInfoArtwork();

        // Set before refreshTrackInfo() and showDialog(2), so both run with the flag already on.
        owner.showingTrackInfo = true;

        owner.refreshTrackInfo();

        // Show the track info dialog
        owner.showDialog(2);
    }

}
