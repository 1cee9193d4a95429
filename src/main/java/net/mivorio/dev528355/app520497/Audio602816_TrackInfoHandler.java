/*
 * Fills the owner's track-info fields when a lookup for one AudioItem finishes. Title and
 * description come from the item, and artist, album and year come from the result. It then
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602816_TrackInfoHandler implements TrackInfoListener
{
    final Audio602816 owner;
    final AudioItem item;

    Audio602816_TrackInfoHandler(Audio602816 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the views never receive
        // null from this path.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs after the fields are set and the views refreshed, just before dialog 2 is shown.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
