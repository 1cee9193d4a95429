package net.mivorio.dev528355.app520497;

final class Audio602941_TrackInfoResultListener implements ResultLoader.ResultListener {
    final /* synthetic */ Audio602941 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio602941_TrackInfoResultListener(Audio602941 audio602941, AudioItem audioItem) {
        this.this$0 = audio602941;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.this$0.showTrackInfoDialog(this.val$a, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the HTML; all other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
