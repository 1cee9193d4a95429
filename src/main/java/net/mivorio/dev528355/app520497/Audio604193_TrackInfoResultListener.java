package net.mivorio.dev528355.app520497;

/**
 * Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
 */
final class Audio604193_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604193 this$0;
    final AudioItem val$item;

    Audio604193_TrackInfoResultListener(Audio604193 audio604193, AudioItem audioItem) {
        this.this$0 = audio604193;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }
}
