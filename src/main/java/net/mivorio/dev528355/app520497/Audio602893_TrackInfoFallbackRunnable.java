/*
 * Fallback used when track info can't be read from the track itself. It keeps the Audio602893 and
 * the AudioItem it was built with. On the main thread it clears the fetch state, prepares a fresh
 * info dialog, fills the fields from the item alone and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602893_TrackInfoFallbackRunnable implements Runnable
{
        final Audio602893 audio;
        final AudioItem item;

        Audio602893_TrackInfoFallbackRunnable(Audio602893 outer, AudioItem audioItem)
        {
                super();
                audio = outer;
                item = audioItem;
        }

        /**
         * Fills the info dialog from the item alone. Every metadata field except title and
         * location is blanked before dialog 2 is shown.
         */
        @Override
        public final void run()
        {
                audio.removeDialog(3);
                audio.clearTrackInfo();
                audio.prepareTrackInfoDialog();
                audio.infoTitle = item.title;
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
                audio.infoComment = "";
                audio.infoLocation = item.uri;
                audio.refreshTrackInfoText();
                audio.infoDialogChanged = true;
                audio.showDialog(2);
        }
}
