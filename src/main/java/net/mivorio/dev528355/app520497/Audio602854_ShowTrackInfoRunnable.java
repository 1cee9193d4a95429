/*
 * Runnable for an item of an Audio602854 that has no TrackInfo. It closes dialog 3, resets the
 * track info state and calls refreshAds, then sets title and description and blanks the rest. It
 * then populates the views and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the same dialog as TrackInfoReadyListener but with only the item's title and description.
 * Artist, album and year are blank.
 */
final class Audio602854_ShowTrackInfoRunnable implements Runnable
{
    final Audio602854 owner;
    final AudioItem item;

    Audio602854_ShowTrackInfoRunnable(
            Audio602854 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Must come before the assignments below, or the reset would wipe them.
        this.owner.resetTrackInfo();
        // refreshAds runs here before the fields are set, whereas TrackInfoReadyListener calls it
        // after populateTrackInfo.
        this.owner.refreshAds();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.populateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
