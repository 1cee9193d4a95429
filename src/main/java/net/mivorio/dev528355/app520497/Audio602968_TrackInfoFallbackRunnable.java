/*
 * Ends a track info request that produced no lookup data. run() closes dialog 3, calls the
 * activity's two reset helpers, writes values taken only from the item into its trackInfo fields,
 * and then shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoFallbackRunnable implements Runnable {

    final Audio602968 activity;
    final AudioItem item;

    Audio602968_TrackInfoFallbackRunnable(final Audio602968 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every other field blank.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        // The flag is set after the fields are updated and before showDialog(2), so it already
        // holds when dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
