package net.mivorio.dev528355.app520497;

/**
 * Result listener for StreamInfoTask, bound to one activity and one item.
 */
final class Audio604206_TrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    final Audio604206 activity;
    private final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the text only for codes -3 and -1; any other code is dropped.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    Audio604206_TrackInfoResultListener(Audio604206 audio604206, AudioItem audioitem)
    {
        super();
        activity = audio604206;
        item = audioitem;
    }
}
