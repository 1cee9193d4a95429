/*
 * Hands the outcome of one stream info request back to an Audio604204 for a fixed AudioItem: a
 * loaded result goes to `presentTrackInfo` together with that item, and only error codes -3 and -1
 * store the reported URL in the owner's `lastBadHtml` field.
 */
package net.mivorio.dev528355.app520497;

// Referenced classes of package net.mivorio.dev528355.app520497:
//            StreamInfoTask, LoadResult, AudioItem

final class Audio604204_TrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -3 and -1 record the HTML. Other codes are ignored.
        if (error == -3 || error == -1)
            owner.lastBadHtml = url;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The loaded result is handed back to the owner for this item.
        owner.presentTrackInfo(item, result);
    }

    final Audio604204 owner;
    final AudioItem item;

    /**
     * The owner and the item are fixed here, so each listener serves exactly one request and its
     * callbacks always name that item.
     */
    Audio604204_TrackInfoResultListener(Audio604204 audio604204, AudioItem item)
    {
        owner = audio604204;
        this.item = item;
    }
}
