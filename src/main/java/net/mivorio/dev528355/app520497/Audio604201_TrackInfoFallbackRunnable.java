/*
 * Runnable for one item. run removes dialog 3, calls clearTrackInfo and prepareTrackDialog, then
 * writes the six track info fields, calls refreshTrackInfoViews, sets showingTrackInfo and shows
 * dialog 2.
 */
package net.mivorio.dev528355.app520497;

/**
 * Shows dialog 2 with only the item's title and description when no track info is fetched.
 */
final class Audio604201_TrackInfoFallbackRunnable implements Runnable
{
    final Audio604201 audio;
    final AudioItem item;

    Audio604201_TrackInfoFallbackRunnable(Audio604201 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here prepareTrackDialog runs before the fields are set.
        audio.prepareTrackDialog();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings, so nothing from an earlier item
        // stays in them.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
