/*
 * StreamInfoTask.ResultListener for one item of an Audio602840. Results go to showTrackInfo with
 * that item, while onError may record the message in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602840_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602840 activity;
    final AudioItem item;

    Audio602840_TrackInfoResultListener(Audio602840 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in lastBadHtml. Other error codes leave the
        // previous value unchanged.
        if (status == -3 || status == -1) {
            this.activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Every result is forwarded, with no check on its content here.
        this.activity.showTrackInfo(this.item, result);
    }
}
