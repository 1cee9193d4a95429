/*
 * Routes a StreamInfoTask's callbacks to the activity for the item captured at construction. A
 * result goes to showTrackInfo together with that item. For an accepted error code, the first
 * string argument is kept in the activity's lastBadHtml.
 */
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
    public final void onError(String url, int error)
    {
        // Keeps the text only for codes -3 and -1; any other code is dropped.
        if(error == -3 || error == -1)
            activity.lastBadHtml = url;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    Audio604206_TrackInfoResultListener(Audio604206 audio604206, AudioItem item)
    {
        super();
        activity = audio604206;
        this.item = item;
    }
}
