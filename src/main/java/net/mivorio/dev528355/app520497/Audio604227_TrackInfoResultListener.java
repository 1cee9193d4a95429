/*
 * Holds the activity and the item that a stream info task was started for. Each result is
 * forwarded together with that item, so the activity receives the entry along with its data. Two
 * failure codes leave the failing URL behind in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Receives stream info results for one AudioItem and hands them to the activity.
 */
final class Audio604227_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604227 activity;
    final AudioItem audioItem;

    Audio604227_TrackInfoResultListener(Audio604227 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 update lastBadHtml; any other code leaves it unchanged.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.onStreamInfoAvailable(audioItem, result);
    }
}
