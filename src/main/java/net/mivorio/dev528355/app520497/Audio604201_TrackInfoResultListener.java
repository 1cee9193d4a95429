/*
 * Listener that implements ResultLoader.ResultListener for one item. onResult calls showTrackInfo
 * with that item and the LoadResult, and onError writes only lastBadHtml, using its url argument.
 */
package net.mivorio.dev528355.app520497;

/**
 * Forwards result-loader callbacks for one item back to the activity.
 */
final class Audio604201_TrackInfoResultListener implements ResultLoader.ResultListener
{
    final Audio604201 audio;
    final AudioItem item;

    Audio604201_TrackInfoResultListener(Audio604201 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        audio.showTrackInfo(item, result);
    }
}
