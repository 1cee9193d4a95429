package net.mivorio.dev528355.app520497;

/**
 * Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored. A
 * result shows the track info for val$a.
 */
final class Audio604167_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final /* synthetic */ Audio604167 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio604167_TrackInfoResultListener(Audio604167 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$a, loadResult);
    }
}
