/*
 * Handles the outcome of a stream info lookup for one item. A result goes with the item to
 * showTrackInfoDialog, while only some error statuses keep their HTML on the activity.
 */
package net.mivorio.dev528355.app520497;

final class Audio604226_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604226 activity;
    final AudioItem item;

    Audio604226_TrackInfoResultListener(Audio604226 audio, AudioItem item) {
        super();
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep their HTML in mLastBadHtml. Other statuses leave the
        // previous value in place.
        if (status == -3 || status == -1) {
            activity.mLastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfoDialog(item, result);
    }
}
