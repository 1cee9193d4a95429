/*
 * Receives the outcome of a stream info load for one Audio602884 item: a result goes to
 * showTrackInfo() with the captured item, and onError() decides whether the failure details are
 * kept.
 */
package net.mivorio.dev528355.app520497;

final class Audio602884_TrackInfoLoadListener implements ResultListener {
    final Audio602884 audio;
    final AudioItem item;

    Audio602884_TrackInfoLoadListener(Audio602884 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String failureDetails, int errorId) {
        // Only error ids -3 and -1 keep the failure details. Other failures are dropped with no UI
        // change.
        if (errorId == -3 || errorId == -1) {
            audio.lastBadHtml = failureDetails;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(item, result);
    }
}
