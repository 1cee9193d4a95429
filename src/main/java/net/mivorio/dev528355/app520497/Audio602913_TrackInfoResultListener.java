/*
 * Receives the outcome of one metadata fetch for a stored item. A result is passed with that item
 * to the activity's showTrackInfoDialog(). An error with code -3 or -1 stores the url argument in
 * the activity's lastErrorMessage.
 */
package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoResultListener
    implements ResultLoader.ResultListener
{

    final Audio602913 activity;
    final AudioItem item;

    Audio602913_TrackInfoResultListener(Audio602913 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (code == -3 || code == -1)
        {
            activity.lastErrorMessage = url;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        activity.showTrackInfoDialog(item, result);
    }
}
