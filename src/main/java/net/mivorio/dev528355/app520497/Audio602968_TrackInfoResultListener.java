/*
 * Connects a StreamInfoTask to the activity for one item. A result is passed on together with that
 * item, while an error only updates a field of the activity and shows nothing.
 */
package net.mivorio.dev528355.app520497;

final class Audio602968_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio602968 activity;
    final AudioItem item;

    Audio602968_TrackInfoResultListener(final Audio602968 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int reason) {
        // Only reasons -3 and -1 store the message; every other error reason is ignored.
        if(reason == -3
                || reason == -1) {
            activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // Display is left to Audio602968.
        activity.showTrackInfo(item, loadResult);
    }
}
