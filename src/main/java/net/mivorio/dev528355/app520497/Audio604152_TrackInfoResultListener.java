/*
 * Listener tied to one AudioItem for a stream-info request. Errors with response code -3 or -1
 * store the url in the activity's lastBadHtml, and all other errors change nothing. A result is
 * forwarded to showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

/** Listener for the result of a track info request */
final class Audio604152_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    /**
     * Both references are set once in the constructor and never change afterwards.
     */
    final Audio604152 activity;
    final AudioItem item;

    @Override
    public final void onError(String url, int responseCode) {
        // Only these two response codes keep the stream URL in lastBadHtml. Every other error is
        // ignored here.
        if (responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is handed to the activity through showTrackInfo together with the item it
        // belongs to.
        activity.showTrackInfo(item, result);
    }

    Audio604152_TrackInfoResultListener(Audio604152 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
