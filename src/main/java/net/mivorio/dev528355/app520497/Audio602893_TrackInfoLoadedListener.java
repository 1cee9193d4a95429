/*
 * Receives tag data for a non-stream track and moves it into the info fields of the outer
 * Audio602893, then shows dialog 2. The listener keeps the activity and the item it was built for.
 * The item supplies title and location, and the TrackInfo supplies artist, album and year. The
 * fetch state is cleared and the scroll reset before the dialog is rebuilt and shown.
 */
package net.mivorio.dev528355.app520497;

final class Audio602893_TrackInfoLoadedListener implements TrackInfoListener
{
        final Audio602893 audio;
        final AudioItem item;

        Audio602893_TrackInfoLoadedListener(Audio602893 outer, AudioItem audioItem)
        {
                super();
                audio = outer;
                item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
                // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
                audio.removeDialog(3);
                audio.clearTrackInfo();
                audio.infoTitle = item.title;
                // Without track info, artist, album and year are blanked so values from a
                // previous track do not show.
                if (trackInfo != null)
                {
                        audio.infoArtist = trackInfo.artist;
                        audio.infoAlbum = trackInfo.album;
                        // The TrackInfo year is stored in infoGenre, which is where the year ends
                        // up for this dialog.
                        audio.infoGenre = trackInfo.year;
                }
                else {
                        audio.infoArtist = "";
                        audio.infoAlbum = "";
                        audio.infoGenre = "";
                }
                // The comment is always cleared, since TrackInfo supplies none here.
                audio.infoComment = "";
                audio.infoLocation = item.uri;
                audio.refreshTrackInfoText();
                // This is set before showDialog(2) so the dialog picks up the new values.
                audio.infoDialogChanged = true;
                audio.prepareTrackInfoDialog();
                audio.showDialog(2);
        }
}
