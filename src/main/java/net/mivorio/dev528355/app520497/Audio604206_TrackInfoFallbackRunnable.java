/*
 * Runnable that, for one item, replaces dialog 3 with dialog 2 showing track info built from the
 * item alone. The title and description come from the item, and artist, album, year and shoutcast
 * are blank. The old fields are reset and the dialog prepared before the new values are written.
 */
package net.mivorio.dev528355.app520497;

final class Audio604206_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio604206 activity;
    private final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio604206_TrackInfoFallbackRunnable(Audio604206 audio604206, AudioItem item)
    {
        super();
        activity = audio604206;
        this.item = item;
    }
}
