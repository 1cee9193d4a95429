/*
 * Runnable that opens the track-info edit dialog for one item when no track info is available. It
 * removes dialog 3, resets and prepares the activity's edit state, fills the edit fields,
 * refreshes the text, marks the edit dialog as showing, then shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio602913 activity;
    final AudioItem item;

    Audio602913_TrackInfoFallbackRunnable(Audio602913 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: every tag field is blank, and only the title and path come
        // from the item.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.editTitle = item.title;
        activity.editArtist = "";
        activity.editAlbum = "";
        activity.editGenre = "";
        activity.editComment = "";
        // The path field takes the item's description.
        activity.editPath = item.description;
        activity.refreshTrackInfoText();
        activity.showingEditDialog = true;
        activity.showDialog(2);
    }
}
