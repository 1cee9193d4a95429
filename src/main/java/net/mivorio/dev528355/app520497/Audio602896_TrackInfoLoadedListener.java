/*
 * Callback for a finished track lookup. It copies the item's title and description and the
 * TrackInfo's artist, album and year into Audio602896's info fields, then opens dialog 2. It
 * follows the fallback runnable's steps but takes the detail fields from the TrackInfo when one
 * arrives.
 */
package net.mivorio.dev528355.app520497;

final class Audio602896_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio602896 audio;
    final AudioItem item;

    Audio602896_TrackInfoLoadedListener(final Audio602896 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never show together.
        audio.removeDialog(3);

        audio.clearTrackInfo();

        audio.infoTitle = item.title;

        // A null TrackInfo is handled like no data: artist, album and year become empty strings
        // rather than null, and dialog 2 still opens.
        if (t != null) {
            audio.infoArtist = t.artist;
            audio.infoAlbum = t.album;
            audio.infoYear = t.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always cleared. Only title and description come from the item.
        audio.infoComment = "";
        audio.infoDescription = item.description;

        audio.refreshTrackInfoText();

        audio.showTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the text refresh and the flag, just before
        // showDialog(2); the fallback runnable calls it before the fields are filled.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
