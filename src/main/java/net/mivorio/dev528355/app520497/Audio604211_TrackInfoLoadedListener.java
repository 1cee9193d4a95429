/*
 * Listener that takes the TrackInfo fetched for one AudioItem and shows it in dialog 2 on
 * Audio604211. Title and description always come from the item, and artist, album and year come
 * from the TrackInfo. Unlike the fallback runnable, this listener calls resetTrackInfoScroll after
 * showingTrackInfo is set, not before.
 */
package net.mivorio.dev528355.app520497;

final class Audio604211_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio604211 audio;
    final AudioItem item;

    Audio604211_TrackInfoLoadedListener(Audio604211 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown. With null info, artist, album and year are
        // blanked so values from an earlier track are not shown.
        this.audio.removeDialog(3);
        Audio604211.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoAlbum = ti.album;
            this.audio.trackInfoYear = ti.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches, so fetched info never fills it.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog is discarded only after all six fields hold their new values.
        Audio604211.discardTrackInfoDialog(this.audio);
        // The flag is set before resetTrackInfoScroll so the views refresh in track info mode.
        this.audio.showingTrackInfo = true;
        Audio604211.resetTrackInfoScroll(this.audio);
        this.audio.showDialog(2);
    }
}
