/*
 * Carries the result of one stream lookup back to its activity. A result goes to showTrackInfo
 * together with the item captured at construction. An error with code -3 or -1 stores the failing
 * URL in the activity's lastBadUrl field, and no other code changes anything.
 */
package net.mivorio.dev528355.app520497;

/**
 * Receives the URL lookup result for one track on behalf of the activity.
 */
final class Audio604194_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Audio604194 activity;

    Audio604194_TrackInfoResultListener(Audio604194 activity,
                   AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the URL as lastBadHtml; other codes are ignored.
        if (error == -3 || error == -1) {
            activity.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.showTrackInfo(item, result);
    }
}
