/*
 * Runnable that opens the track info dialog of Audio604179 for one item, using only the item's own
 * data. Besides closing dialog 3, it resets the activity's track info state through static
 * helpers. It refreshes the views after the fields are set and marks the info dialog as showing
 * just before showDialog(2).
 */
package net.mivorio.dev528355.app520497;

//
// Display track info.
//

final class Audio604179_ShowTrackInfoTask implements Runnable {

    final Audio604179 audio;
    final AudioItem item;

    Audio604179_ShowTrackInfoTask(final Audio604179 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the views are cleared before the fields are refilled.
        audio.removeDialog(3);
        Audio604179.clearTrackInfoViews(audio);
        Audio604179.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // Only the item's own title and description are shown. The other fields are blanked.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio604179.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
