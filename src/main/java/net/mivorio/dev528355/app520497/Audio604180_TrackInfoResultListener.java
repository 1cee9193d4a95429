/*
 * Stream lookup listener bound to one Audio604180 activity and one item. A failed lookup with code
 * -3 or -1 leaves its URL in the activity's lastBadHtml field, and a result goes to
 * showTrackInfoDialog.
 */
package net.mivorio.dev528355.app520497;

final class Audio604180_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    /**
     * Both fields are fixed at construction, so each lookup needs its own listener.
     */
    final Audio604180 activity;
    final AudioItem item;

    Audio604180_TrackInfoResultListener(Audio604180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the message for the track info display. Other codes are
        // dropped.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Hands the result on together with the item it was requested for.
        activity.showTrackInfoDialog(item, result);
    }
}
