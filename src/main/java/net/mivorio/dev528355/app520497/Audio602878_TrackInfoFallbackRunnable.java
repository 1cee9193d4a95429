/*
 * Runnable that shows dialog 2 on an Audio602878 from one AudioItem alone: it closes dialog 3,
 * stops the loading indication, fills the owner's info fields from the item and shows them.
 */
package net.mivorio.dev528355.app520497;

final class Audio602878_TrackInfoFallbackRunnable implements Runnable
{
	final Audio602878 owner;
	final AudioItem item;
	
	Audio602878_TrackInfoFallbackRunnable(Audio602878 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.stopLoadingTrackInfoIndication();
		// Unlike the track info listener, the UI state is refreshed here before trackInfoReady is
		// set.
		owner.setUIState();

		owner.infoTitle = item.title;
		// No track info is available on this path, so all metadata is cleared.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.showAdditionalInfo();
		// trackInfoReady is set only after every info field is filled and showAdditionalInfo has
		// run, so a reader of the flag sees complete values.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
