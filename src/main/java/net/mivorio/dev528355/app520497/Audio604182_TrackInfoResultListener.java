package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final /* synthetic */ Audio604182 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio604182_TrackInfoResultListener(Audio604182 paramAudio604182, AudioItem paramAudioItem) {
        super();
        this$0 = paramAudio604182;
        val$item = paramAudioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBad7Html = html;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this$0.displayTrackInfo(val$item, loadResult);
    }
}
