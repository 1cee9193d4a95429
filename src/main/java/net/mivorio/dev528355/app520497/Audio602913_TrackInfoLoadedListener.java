package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio602913 this$0;
    final AudioItem val$a;

    Audio602913_TrackInfoLoadedListener(Audio602913 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the edit fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.editTitle = val$a.title;
        // With no track info, artist, album and year are blanked rather than kept from a previous
        // edit.
        if (trackinfo != null)
        {
            this$0.editArtist = trackinfo.artist;
            this$0.editAlbum = trackinfo.album;
            this$0.editGenre = trackinfo.year;
        } else
        {
            this$0.editArtist = "";
            this$0.editAlbum = "";
            this$0.editGenre = "";
        }
        // The comment is always cleared and not taken from the track info.
        this$0.editComment = "";
        this$0.editPath = val$a.description;
        this$0.refreshTrackInfoText();
        this$0.showingEditDialog = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
