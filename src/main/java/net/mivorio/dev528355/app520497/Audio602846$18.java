package net.mivorio.dev528355.app520497;

final class Audio602846$18 implements Runnable
{

	final Audio602846 activity;

	final AudioItem item;

	Audio602846$18(Audio602846 owner, AudioItem audioItem)
	{
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio602846.clearTrackInfo(activity);
		// Unlike the TrackInfoListener path, the dialog is prepared before the fields are filled.
		Audio602846.prepareTrackInfoDialog(activity);
		// Only the item's own title and description are shown; every other field is blanked.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio602846.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
