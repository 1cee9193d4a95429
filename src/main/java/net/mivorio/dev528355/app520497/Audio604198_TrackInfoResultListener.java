package net.mivorio.dev528355.app520497;

final class Audio604198_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604198 this$0;
    private final AudioItem item;

    Audio604198_TrackInfoResultListener(Audio604198 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String content, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = content;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.this$0.processTrackInfo(this.item, loadResult);
    }
}
