/*
 * Delivers the result of a track lookup to an Audio602908 owner. Dialog 3 and the progress are
 * dismissed first. Then the owner's track fields are filled from the item and the lookup, with the
 * lookup's year stored in trackGenre and trackComment always reset to empty. Finally the owner
 * fills its info view, is marked ready, releases its task and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Title and URL always come from the item. A null track info blanks artist, album and year.
 */
final class Audio602908_TrackInfoCallback implements TrackInfoListener
{
	final Audio602908 owner;
    private final AudioItem item;

    Audio602908_TrackInfoCallback(Audio602908 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
    }


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
	        owner.trackArtist = trackInfo.artist;
	        owner.trackAlbum = trackInfo.album;
	        owner.trackGenre = trackInfo.year;
        } else
        {
	        owner.trackArtist = "";
	        owner.trackAlbum = "";
	        owner.trackGenre = "";
        }
	    owner.trackComment = "";
	    owner.trackUrl = item.uri;
        owner.fillTrackInfo();
        owner.trackInfoReady = true;
        owner.releaseTrackInfoTask();
            // Shown last, after the fields are filled and trackInfoReady is set.
            owner.showDialog(2);
    }


}
