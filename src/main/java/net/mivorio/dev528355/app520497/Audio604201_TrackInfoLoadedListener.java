/*
 * Listener bound to an activity and one item. onTrackInfo removes dialog 3, calls clearTrackInfo,
 * takes title and description from the item, and takes artist, album and year from the TrackInfo
 * when it is not null.
 */
package net.mivorio.dev528355.app520497;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio604201_TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio604201 audio;
    final AudioItem item;

    Audio604201_TrackInfoLoadedListener(Audio604201 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a plain item.
        audio.trackInfoShoutcast = "";
        // On both branches the description comes from the item, never from the TrackInfo.
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set after refreshTrackInfoViews and before prepareTrackDialog and showDialog.
        audio.showingTrackInfo = true;
        // prepareTrackDialog comes after the fields are written here, while the fallback runnable
        // calls it before writing them; both end with showDialog(2).
        audio.prepareTrackDialog();
        audio.showDialog(2);
    }
}
