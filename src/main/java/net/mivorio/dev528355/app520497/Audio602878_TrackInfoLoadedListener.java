/*
 * Track info callback for one AudioItem on an Audio602878: it copies the item's title and
 * description and the lookup's artist, album and year into the owner's info fields, shows them and
 * then opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602878_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio602878 owner;
	final AudioItem item;
	
	Audio602878_TrackInfoLoadedListener(Audio602878 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is closed first. The fields below must be filled before showAdditionalInfo and
		// dialog 2 use them.
		owner.removeDialog(3);
		owner.stopLoadingTrackInfoIndication();

		owner.infoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty; the title and description still
		// come from the item.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.showAdditionalInfo();
		// Set before setUIState so the UI state reflects that info is ready.
		owner.trackInfoReady = true;
		owner.setUIState();
		owner.showDialog(2);
	}
}
