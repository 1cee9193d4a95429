package net.mivorio.dev528355.app520497;

final class Audio602846$17 implements TrackInfoListener
{

	final Audio602846 activity;

	final AudioItem item;

	Audio602846$17(Audio602846 owner, AudioItem audioItem)
	{
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		activity.removeDialog(3);
		Audio602846.clearTrackInfo(activity);
		// Title and description always come from item; only artist, album and year come from
		// track.
		activity.trackTitle = item.title; // Witch track are we on again?
		if (track != null)
		{
			activity.trackArtist = track.artist;
			activity.trackAlbum = track.album;
			activity.trackYear = track.year;
		}
		else
		{
			// A null track blanks these fields.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio602846.updateTrackInfoViews(activity);
		// Set before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		Audio602846.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
