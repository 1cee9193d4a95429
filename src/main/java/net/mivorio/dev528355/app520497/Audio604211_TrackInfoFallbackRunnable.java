/*
 * Runnable that opens dialog 2 for an AudioItem on Audio604211 when no fetched track info is used.
 * It resets the state and the scroll through Audio604211's static helpers, which take the activity
 * as an argument, before any field is written.
 */
package net.mivorio.dev528355.app520497;

final class Audio604211_TrackInfoFallbackRunnable implements Runnable {
    final Audio604211 audio;
    final AudioItem item;

    Audio604211_TrackInfoFallbackRunnable(Audio604211 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the no-metadata path. The title and description come from the item, and the
        // other fields are blanked. Views refresh before showingTrackInfo is set.
        this.audio.removeDialog(3);
        Audio604211.resetTrackInfo(this.audio);
        Audio604211.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // discardTrackInfoDialog runs after every field is written and before dialog 2 is shown.
        Audio604211.discardTrackInfoDialog(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
