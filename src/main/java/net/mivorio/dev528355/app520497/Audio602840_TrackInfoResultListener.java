package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602840 val$audio602840;
    final AudioItem val$item;

    Audio602840_TrackInfoResultListener(Audio602840 audio602840, AudioItem audioItem) {
        this.val$audio602840 = audio602840;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in lastBadHtml. Other error codes leave the
        // previous value unchanged.
        if (status == -3 || status == -1) {
            this.val$audio602840.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        this.val$audio602840.showTrackInfo(this.val$item, result);
    }
}
