/*
 * Fills Audio604174's track info texts once a lookup for one item finishes, with or without a
 * TrackInfo, then replaces dialog 3 with dialog 2 scrolled to the top. The item always supplies
 * title and description; the lookup supplies only artist, album and year.
 */
package net.mivorio.dev528355.app520497;

final class Audio604174_TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio604174_TrackInfoLoadedListener(Audio604174 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 opens.
        activity.removeDialog(3);
        // The request state is cleared right after dialog 3 goes, before any field is written.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // With null info, artist, album and year become empty strings, so nothing is left over
        // from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared for this kind of item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // Set before discardTrackInfoDialog and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.discardTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio604174 activity;
    final AudioItem item;
}
