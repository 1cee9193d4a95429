/*
 * Shows the track info dialog on the Audio602961 activity for an item whose metadata could not be
 * fetched. Dialog 3 is removed and the progress dialog dismissed, then the fields are filled from
 * the item alone, artwork is set, the showing flag is raised and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602961_TrackInfoFallbackRunnable implements Runnable {
    final Audio602961 owner;
    final AudioItem pendingTrack;

    Audio602961_TrackInfoFallbackRunnable(Audio602961 activity, AudioItem item) {
        owner = activity;
        pendingTrack = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // Dismiss the progress dialog
        owner.dismissProgressDialog();

        // Here the refresh runs before the metadata fields below are reset, so it still sees the
        // previous values.
        owner.refreshTrackInfo();

        // Initial values for metadata
        owner.trackInfoTitle = pendingTrack.title;
        // No track info is fetched on this path, so every metadata field except title and
        // description starts empty.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = pendingTrack.description;

        // Update any info or artwork available
        owner.setTrackInfoArtwork();

        // Raised before showDialog(2), so the flag is already on when the dialog opens.
        owner.showingTrackInfo = true;

        // Show the track info dialog
        owner.showDialog(2);
    }

}
