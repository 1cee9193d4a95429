/*
 * Listener that receives the track info for one playItem and fills the owner's trackInfo fields.
 * It then marks the info as showing and opens dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio604230_TrackInfoLoadedListener
implements TrackInfoListener
{
	final Audio604230 owner;
	final AudioItem playItem;

	Audio604230_TrackInfoLoadedListener(Audio604230 owner, AudioItem playItem)
	{
		this.owner = owner;
		this.playItem = playItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
		// year so they never keep a previous track's values. Title and description always come
		// from playItem.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = playItem.title;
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
		owner.trackInfoDescription = playItem.description;
		owner.discardTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Here prepareTrackInfoDialog runs after every field and showingTrackInfo are set. The
		// fallback runnable calls it before setting them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
