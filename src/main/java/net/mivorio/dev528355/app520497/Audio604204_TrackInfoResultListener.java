package net.mivorio.dev528355.app520497;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            StreamInfoTask, LoadResult, AudioItem

final class Audio604204_TrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the HTML. Other codes are ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        // The loaded result is handed back to the owner for this item.
        this$0.presentTrackInfo(val$item, loadresult);
    }

    final Audio604204 this$0;
    final AudioItem val$item;

    Audio604204_TrackInfoResultListener(Audio604204 audio604204, AudioItem audioitem)
    {
        this$0 = audio604204;
        val$item = audioitem;
    }
}
