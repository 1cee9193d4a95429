/*
 * Receives a ResultLoader result for one item and passes it, with that item, to applyResult on the
 * Audio604177 activity. The error path changes no dialog and at most records the URL in
 * errorMessage.
 */
package net.mivorio.dev528355.app520497;

final class Audio604177_TrackInfoResultListener implements ResultLoader.ResultListener {
    final Audio604177 audio;
    final AudioItem item;

    Audio604177_TrackInfoResultListener(Audio604177 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Delegates so applyResult updates the activity for this item.
     */
    @Override
    public final void onResult(LoadResult result) {
        this.audio.applyResult(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = url;
        }
    }
}
