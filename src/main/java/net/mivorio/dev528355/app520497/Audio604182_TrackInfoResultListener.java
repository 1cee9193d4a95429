/*
 * Routes the outcome of a stream info request for one item back to Audio604182: results go to
 * displayTrackInfo together with the item, and certain failures are remembered in the activity's
 * lastBad7Html field.
 */
package net.mivorio.dev528355.app520497;

final class Audio604182_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio604182 activity;
    final AudioItem item;

    Audio604182_TrackInfoResultListener(Audio604182 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in lastBad7Html; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBad7Html = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        activity.displayTrackInfo(item, loadResult);
    }
}
