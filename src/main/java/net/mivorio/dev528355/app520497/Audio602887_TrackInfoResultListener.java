/*
 * Receives the outcome of a StreamInfoTask for one item of Audio602887, passing a result with that
 * item to showTrackInfo() and handling failures in onError().
 */
package net.mivorio.dev528355.app520497;

final class Audio602887_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio602887 activity;

    Audio602887_TrackInfoResultListener(Audio602887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Other codes are ignored.
        if (code == -3) {
            activity.lastBadHtml = message;
        } else if (code == -1) {
            activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult streamInfo) {
        // The item is the one captured when this listener was built, not whatever the activity
        // shows now.
        activity.showTrackInfo(item, streamInfo);
    }
}
