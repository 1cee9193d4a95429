/*
 * Bridges StreamInfoTask's callbacks to Audio602828 for one AudioItem: a result goes with the item
 * to showTrackInfo(), while an error only records its message on the activity.
 */
package net.mivorio.dev528355.app520497;

final class Audio602828_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602828 outer;
    final AudioItem item;

    Audio602828_TrackInfoResultListener(Audio602828 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only status codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = message;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }
}
