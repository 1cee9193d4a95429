/*
 * Delivers a StreamInfoTask outcome for one Audio604174 item. Results go to showTrackInfo() with
 * the item captured at construction, and errors can at most set lastHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Binds a load request to the activity and the item it was made for.
 */
final class Audio604174_TrackInfoResultListener
        implements StreamInfoTask.ResultListener

{
    final Audio604174 activity;
    final AudioItem item;

    Audio604174_TrackInfoResultListener(Audio604174 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the message as lastHtml. Other failures are dropped.
        if(errorCode == -3 || errorCode == -1)
            activity.lastHtml = url;
    }

    @Override
    public final void onResult(LoadResult data)
    {
        // The item from construction travels with the result to the activity.
        activity.showTrackInfo(item, data);
    }

}
