package net.mivorio.dev528355.app520497;

final class Audio602913_TrackInfoResultListener
    implements ResultLoader.ResultListener
{

    final Audio602913 this$0;
    final AudioItem val$a;

    Audio602913_TrackInfoResultListener(Audio602913 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        this$0.showTrackInfoDialog(val$a, result);
    }
}
