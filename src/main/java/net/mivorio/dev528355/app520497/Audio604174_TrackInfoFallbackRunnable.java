/*
 * Shows dialog 2 for an Audio604174 item from its own title and description alone. Dialog 3, the
 * request state and the old info dialog are cleared first, every text is reset, and the scroll
 * returns to the top.
 */
package net.mivorio.dev528355.app520497;

/**
 * Same display as a null TrackInfo result, but run as a Runnable with no lookup data.
 */
final class Audio604174_TrackInfoFallbackRunnable
    implements Runnable
{

    Audio604174_TrackInfoFallbackRunnable(Audio604174 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 goes before dialog 2 is shown, so the progress and info dialogs are not open
        // together.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.discardTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Cleared so nothing is left over from the last track shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio604174 activity;
    final AudioItem item;
}
