package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604171 this$0;
    final AudioItem val$item;
    
    Audio604171_TrackInfoResultListener(final Audio604171 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int httpStatusCode) {
        // Only codes -3 and -1 keep the returned HTML. Any other error code leaves lastBadHtml
        // unchanged.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // Passes the result on together with the item it was requested for.
        this.this$0.showTrackInfoDialog(this.val$item, loadResult);
    }
}
