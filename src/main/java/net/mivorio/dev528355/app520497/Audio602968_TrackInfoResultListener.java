package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio602968 val$this;
    final AudioItem val$item;

    Audio602968_TrackInfoResultListener(final Audio602968 audio602968, final AudioItem item) {
        val$this = audio602968;
        val$item = item;
    }

    @Override
    public final void onError(final String message, final int reason) {
        // Only reasons -3 and -1 store the message; every other error reason is ignored.
        if(reason == -3
                || reason == -1) {
            val$this.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // Display is left to Audio602968.
        val$this.showTrackInfo(val$item, loadResult);
    }
}
