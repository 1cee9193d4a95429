/*
 * Receives the callbacks of a StreamInfoTask started for one item and writes straight to the outer
 * Audio602819, with no thread switch in this class. An error with a matching code stores the
 * returned html in lastBadHtml. A result goes to checkShoutcastResult() together with the item it
 * was requested for.
 */
package net.mivorio.dev528355.app520497;

final class Audio602819_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602819 outer;
    final AudioItem item;

    Audio602819_TrackInfoResultListener(Audio602819 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Only error codes -3 and -1 keep the returned html. All other codes are ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }

    }

    @Override
    public final void onResult(LoadResult result) {
        // Hands the result to the outer object together with the item it was requested for.
        this.outer.checkShoutcastResult(this.item, result);
    }
}
