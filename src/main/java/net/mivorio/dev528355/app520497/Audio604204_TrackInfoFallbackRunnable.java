/*
 * Runnable for one item that shows dialog 2 without fetched details. run calls clearTrackInfo and
 * prepareTrackDialog right after removing dialog 3, sets the six track fields, then calls
 * resetTrackInfoScroll and sets showingTrackInfo before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            AudioItem

final class Audio604204_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio604204 owner;

    Audio604204_TrackInfoFallbackRunnable(Audio604204 audio604204, AudioItem item)
    {
        owner = audio604204;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackDialog();
        owner.trackTitle = item.title;
        // With no track info available, only the item's title and description remain. The other
        // fields are cleared so earlier values are not shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /**
     * The constructor stores the item, and only run reads it, for the title and description.
     */
    final AudioItem item;
}
