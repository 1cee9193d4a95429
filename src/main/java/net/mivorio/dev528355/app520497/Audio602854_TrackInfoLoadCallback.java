/*
 * StreamInfoTask.ResultListener holding one Audio602854 and one AudioItem, which forwards every
 * result to showTrackInfo with that item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Only response codes -1 and -3 keep the returned content in owner.lastBadHtml. onResult still
 * forwards every result.
 */
final class Audio602854_TrackInfoLoadCallback implements StreamInfoTask.ResultListener
{
    final Audio602854 owner;
    final AudioItem item;

    Audio602854_TrackInfoLoadCallback(
            Audio602854 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String content, int responseCode)
    {
        // Any other code is ignored, and lastBadHtml keeps its previous value.
        if (responseCode == -3 || responseCode == -1)
        {
            this.owner.lastBadHtml = content;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The same item is passed on every call.
        this.owner.showTrackInfo(this.item, result);
    }
}
