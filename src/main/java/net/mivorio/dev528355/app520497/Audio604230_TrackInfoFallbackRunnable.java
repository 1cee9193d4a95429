/*
 * Runnable that opens info dialog 2 for a playItem without loaded track info. After dialog 3
 * closes and the track info is reset, title and description come from playItem and the other
 * fields are blanked.
 */
package net.mivorio.dev528355.app520497;

final class Audio604230_TrackInfoFallbackRunnable
implements Runnable
{
	final Audio604230 owner;
	final AudioItem playItem;

	Audio604230_TrackInfoFallbackRunnable(Audio604230 owner, AudioItem playItem)
	{
		this.owner = owner;
		this.playItem = playItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = playItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = playItem.description;
		owner.discardTrackInfoDialog();
		// The flag is set just before showDialog(2).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
