/*
 * Listener that takes the TrackInfo for one AudioItem and opens dialog 2 on Audio604210. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo when it is
 * non-null. Unlike the fallback runnable, this listener calls prepareTrackInfo only after all
 * fields are filled.
 */
package net.mivorio.dev528355.app520497;

final class Audio604210_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604210 audio;

    final AudioItem audioItem;

    Audio604210_TrackInfoLoadedListener(Audio604210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is dismissed before the dialog with id 2 opens. Without fetched
        // info, artist, album and year become empty strings rather than null. Shoutcast text is
        // always cleared here.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // prepareTrackInfo runs after showingTrackInfo is set to true and just before dialog 2
        // opens.
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
