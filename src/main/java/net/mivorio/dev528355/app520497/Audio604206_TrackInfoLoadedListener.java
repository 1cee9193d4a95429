/*
 * Receives track info for one item and hands it to the activity's info dialog. It closes dialog 3
 * and clears the old fields. It fills the title from the item and artist, album and year from the
 * info, then blanks shoutcast and marks the dialog as showing. Only then does it prepare and show
 * dialog 2, so the dialog reads the new fields.
 */
package net.mivorio.dev528355.app520497;

final class Audio604206_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio604206 activity;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year blank. Title and description always come
        // from the item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio604206_TrackInfoLoadedListener(Audio604206 audio604206, AudioItem item)
    {
        super();
        activity = audio604206;
        this.item = item;
    }
}
