/*
 * Resets the activity's track-info state to the track's own title and description, with artist,
 * album, year and shoutcast cleared. It pushes those values to the fields, marks the info as
 * showing and opens the dialog with id 2, after removing the one with id 3.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows the track's own title and description with all looked-up fields blank.
 */
final class ShowEmptyTrackInfoRunnable
implements Runnable
{
	final Audio602944 activity;
	final AudioItem track;
	ShowEmptyTrackInfoRunnable(Audio602944 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Unlike Audio602944_TrackInfoLoadedListener, this refreshes before the fields are assigned.
		this.activity.refreshTrackInfoDialog();
		// The values are assigned after the refresh, so updateTrackInfoFields is what puts them on
		// screen.
		this.activity.trackInfoTitle = this.track.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.track.description;
		this.activity.updateTrackInfoFields();
		// The flag is set before showDialog, so it is already true when the dialog is created.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
