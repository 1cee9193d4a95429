/*
 * Bridges StreamInfoTask callbacks for one AudioItem to an Audio604153: a result is passed with
 * the item to showTrackInfo(), and an error with code -3 or -1 records the URL in the activity's
 * lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Listener bound to one item. A result goes to showTrackInfo for that item.
 */
final class Audio604153_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio604153 activity;

    final AudioItem item;

    Audio604153_TrackInfoResultListener(Audio604153 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the codes -3 and -1 keep the stream URL.
        if (code == -3
                || code == -1) {
            // Any other code leaves the previously stored text unchanged.
            activity.lastBadHtml = url;
        }
    }
}
