/*
 * Builds Audio604223's details dialog from a finished track-info lookup. Title and description
 * come from the item, and artist, album and year come from the TrackInfo when present. Dialog 2 is
 * shown after the dialog state is discarded and prepared.
 */
package net.mivorio.dev528355.app520497;

final class Audio604223_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio604223 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog is shown.
		owner.removeDialog(3);
		// Resetting first keeps fields from an earlier track from showing through.
		owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no track info, the fields are blanked so the layout shows empty values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

        // The shoutcast field is cleared in both cases, because TrackInfo does not feed it here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		owner.discardTrackInfoDialog();
		// Marked as showing before prepareTrackInfo and showDialog(2) run.
		owner.showingTrackInfo = true;
        // Preparation follows the field assignments, unlike the fallback, which prepares first.
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    Audio604223_TrackInfoLoadedListener(Audio604223 audio604223, AudioItem item)
    {
        owner = audio604223;
        this.item = item;
    }
}
