/*
 * Listener bound to owner and one item. onTrackInfo calls clearTrackInfo after removing dialog 3
 * and fills the track fields from the item and the TrackInfo. It then calls resetTrackInfoScroll,
 * sets showingTrackInfo and calls prepareTrackDialog before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            TrackInfoListener, TrackInfo, AudioItem

final class Audio604204_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio604204 owner;

    Audio604204_TrackInfoLoadedListener(Audio604204 audio604204, AudioItem item)
    {
        owner = audio604204;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            // Artist, album and year are taken from the TrackInfo as they stand, while title and
            // description still come from the item.
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            // Cleared so values from an earlier track are not shown.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog so the flag holds once dialog 2 appears.
        owner.showingTrackInfo = true;
        // prepareTrackDialog follows the field writes here, while the fallback runnable calls it
        // before them.
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }

    final AudioItem item;
}
