package net.mivorio.dev528355.app520497;

/**
 * Receives stream info results for one AudioItem and hands them to the activity.
 */
final class Audio604227_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604227 activity;
    final AudioItem audioItem;

    Audio604227_TrackInfoResultListener(Audio604227   this$0, AudioItem audioItem) {
        this.activity = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String keywords, int position) {
        // Only positions -3 and -1 update searchKeywords; any other position leaves it unchanged.
        if (position == -3 || position == -1) {
            this.activity.searchKeywords = keywords;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.onStreamInfoAvailable(audioItem, result);
    }
}
