/*
 * Forwards the outcome of a StreamInfoTask for one AudioItem to Audio604193. A successful
 * LoadResult goes to showTrackInfo, and some error codes record the failing URL.
 */
package net.mivorio.dev528355.app520497;

/**
 * Only error codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
 */
final class Audio604193_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604193 activity;
    final AudioItem item;

    Audio604193_TrackInfoResultListener(Audio604193 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The item captured at construction is passed along with the result.
        this.activity.showTrackInfo(this.item, loadResult);
    }
}
