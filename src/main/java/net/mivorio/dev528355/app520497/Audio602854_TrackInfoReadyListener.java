/*
 * TrackInfoListener for one item of an Audio602854. Title and description come from the item, and
 * artist, album and year come from trackInfo when it is not null. The views are populated and
 * showingTrackInfo is marked before refreshAds runs.
 */
package net.mivorio.dev528355.app520497;

final class Audio602854_TrackInfoReadyListener implements TrackInfoListener
{
    final Audio602854 owner;
    final AudioItem item;

    Audio602854_TrackInfoReadyListener(
            Audio602854 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2. Fields are assigned after resetTrackInfo so the reset
     * cannot clear them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = item.title;
        // A null trackInfo leaves empty strings rather than values from the previous track.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is blank on both branches, so it never keeps an earlier value.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.populateTrackInfo();
        this.owner.showingTrackInfo = true;
        // Ads are refreshed only after the views hold this item's values.
        this.owner.refreshAds();
        this.owner.showDialog(2);
    }
}
