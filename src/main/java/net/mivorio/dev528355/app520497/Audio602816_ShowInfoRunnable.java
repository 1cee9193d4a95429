/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602816_ShowInfoRunnable implements Runnable
{
    final Audio602816 owner;
    final AudioItem item;

    Audio602816_ShowInfoRunnable(Audio602816 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        // Called before the fields are assigned, unlike the TrackInfoHandler, which calls it after
        // refreshing the views.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
