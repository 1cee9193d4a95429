package net.mivorio.dev528355.app520497;

final class Audio602816_ResultHandler implements ResultLoader.ResultListener
{
    final Audio602816 owner;
    final AudioItem item;

    Audio602816_ResultHandler(Audio602816 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadError(String errorDescription, int responseCode)
    {
        // Only response codes -3 and -1 record the description. Every other error code is ignored.
        if (responseCode == -3 || responseCode == -1)
            owner.trackInfoError = errorDescription;
    }

    @Override
    public final void onLoadResult(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }
}
