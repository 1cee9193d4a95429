/*
 * Callback for a StreamInfoTask run for one AudioItem on Audio604213. Codes -3 and -1 store the
 * message in lastBad7Html, and every result is passed with the item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604213_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604213 activity;
    final AudioItem item;

    Audio604213_TrackInfoResultListener(Audio604213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep their message on the activity. Other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBad7Html = message;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is handed on unchanged.
        this.activity.showTrackInfo(this.item, result);
    }
}
