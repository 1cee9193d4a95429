package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio602913 this$0;
    final AudioItem val$a;

    Audio602913_TrackInfoFallbackRunnable(Audio602913 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info: every tag field is blank, and only the title and path come
        // from the item.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.editTitle = val$a.title;
        this$0.editArtist = "";
        this$0.editAlbum = "";
        this$0.editGenre = "";
        this$0.editComment = "";
        this$0.editPath = val$a.description;
        this$0.refreshTrackInfoText();
        this$0.showingEditDialog = true;
        this$0.showDialog(2);
    }
}
