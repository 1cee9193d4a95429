/*
 * Callback that turns a TrackInfo delivered for one AudioItem into the Audio602828 track-info
 * fields and then shows dialog 2. The item supplies title and description, trackInfo supplies
 * artist, album and year, and the shoutcast text is always left empty.
 */
package net.mivorio.dev528355.app520497;

final class Audio602828_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828_TrackInfoLoadedListener(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replaces dialog 3 with dialog 2 once track info is available.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // showingTrackInfo is set before showDialog(2).
        outer.showingTrackInfo = true;
        // discardTrackInfoDialog() runs only after all fields are set, immediately before dialog 2
        // is shown; the fallback runnable calls it before writing the fields.
        outer.discardTrackInfoDialog();
        outer.showDialog(2);
    }
}
