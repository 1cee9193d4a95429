/*
 * Moves the owner out of its loading state into the track dialog: dialog 3 and the progress are
 * closed and the task released first, then fields are set and dialog 2 is shown.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track dialog with only the item's title and URL. All other fields are blanked.
 */
final class Audio602908_ShowTrackInfoTask implements Runnable
{
	final Audio602908 owner;
    private final AudioItem item;

    Audio602908_ShowTrackInfoTask(Audio602908 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
    }


	@Override
	public final void run()
	{
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.releaseTrackInfoTask();
        owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackGenre = "";
	    owner.trackComment = "";
	    owner.trackUrl = item.uri;
	    owner.fillTrackInfo();
        // Set after fillTrackInfo and before showDialog(2), so it is true when dialog 2 is
        // requested.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }


}
