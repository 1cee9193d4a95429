/*
 * Receives the stream-info lookup result for one AudioItem and passes it to the owning
 * Audio602816.
 */
package net.mivorio.dev528355.app520497;

final class Audio602816_ResultHandler implements StreamInfoTask.ResultListener
{
    final Audio602816 owner;
    final AudioItem item;

    Audio602816_ResultHandler(Audio602816 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String errorDescription, int responseCode)
    {
        // Only codes -3 and -1 keep the description as lastBadHtml. Other errors are ignored here.
        if (responseCode == -3 || responseCode == -1)
            owner.lastBadHtml = errorDescription;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }
}
