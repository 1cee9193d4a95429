/*
 * Fills Audio604223's track fields from an AudioItem alone, after dropping dialog 3 and resetting
 * and preparing the state, then shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604223_TrackInfoFallbackRunnable implements Runnable
{
	@Override
	public final void run()
	{
		// Fallback view that shows only the item's title and description.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
		// The other fields are blanked so the layout never shows values from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		// discardTrackInfoDialog runs after the fields are set and before showDialog(2), the same
		// order the loaded listener uses.
		owner.discardTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

    Audio604223_TrackInfoFallbackRunnable(Audio604223 audio604223, AudioItem item)
    {
        owner = audio604223;
        this.item = item;
    }
	
	final AudioItem item;
	final Audio604223 owner;
}
