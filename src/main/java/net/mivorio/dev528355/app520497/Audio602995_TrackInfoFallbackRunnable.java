/*
 * Fallback runnable for Audio602995. When no track info is available, it resets the owner's task
 * and dialog state and then opens dialog 2 for one item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602995_TrackInfoFallbackRunnable
implements Runnable
{

    Audio602995_TrackInfoFallbackRunnable(Audio602995 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback used when there is no track info. Only the title and description come from the
        // item. Unlike the listener path, discardTrackInfoDialog runs before the fields are set.
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.discardTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so that nothing from a previous item
        // carries over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio602995 audio;
    final AudioItem item;
}
