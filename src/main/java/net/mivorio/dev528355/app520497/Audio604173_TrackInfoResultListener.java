/*
 * Delivers the outcome of a StreamInfoTask lookup for one item. A result goes to showTrackInfo()
 * together with the item captured at construction, and an error can at most change lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Passes a successful result on to the activity for this item.
 */
final class Audio604173_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    private final Audio604173 audio;

    private final AudioItem item;

    Audio604173_TrackInfoResultListener(Audio604173 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The captured item is passed along, so the result is shown for the item that was
        // requested.
        audio.showTrackInfo(item, loadResult);
    }

    /**
     * Error codes other than -3 and -1 are dropped with no change to the activity.
     */
    @Override
    public final void onError(String url, int responseCode) {
        // Remember the text reported with these error codes.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
