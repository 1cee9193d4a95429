/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of an Audio602995. A result
 * goes to showTrackInfo() together with the item bound in the constructor, while errors only
 * record the reported url in lastHtml for codes -3 and -1.
 */
package net.mivorio.dev528355.app520497;

final class Audio602995_TrackInfoResultListener
implements StreamInfoTask.ResultListener
{

    Audio602995_TrackInfoResultListener(Audio602995 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the probed HTML in lastHtml; other codes leave it unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            audio.lastHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The item bound at construction, not anything in the result, decides which track the
        // dialog describes.
        audio.showTrackInfo(item, result);
    }

    final Audio602995 audio;
    final AudioItem item;
}
