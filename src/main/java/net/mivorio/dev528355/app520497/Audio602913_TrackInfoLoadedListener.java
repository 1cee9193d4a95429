/*
 * Callback that receives the result of a track-info lookup for one item and opens the edit dialog
 * from it. onTrackInfo takes the title and path from the item and the tags from the result, or
 * blanks the tags when the result is null. It then refreshes the text, marks the edit dialog as
 * showing, prepares it and shows dialog 2.
 */
package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio602913 activity;
    final AudioItem item;

    Audio602913_TrackInfoLoadedListener(Audio602913 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the edit fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.editTitle = item.title;
        // With no track info, artist, album and year are blanked rather than kept from a previous
        // edit.
        if (trackinfo != null)
        {
            activity.editArtist = trackinfo.artist;
            activity.editAlbum = trackinfo.album;
            // The genre edit field is filled from the result's year value.
            activity.editGenre = trackinfo.year;
        } else
        {
            activity.editArtist = "";
            activity.editAlbum = "";
            activity.editGenre = "";
        }
        // The comment is always cleared and not taken from the track info.
        activity.editComment = "";
        activity.editPath = item.description;
        activity.refreshTrackInfoText();
        activity.showingEditDialog = true;
        // Unlike the fallback runnable, which prepares the dialog right after clearing, this call
        // comes after the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
