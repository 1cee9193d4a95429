/*
 * Adapts StreamInfoTask callbacks for one item to Audio604190. An error may record the failing URL
 * in lastBadHtml, and a result goes with the bound item to showTrackInfoDialog.
 */
package net.mivorio.dev528355.app520497;

/**
 * Listener that is notified when the stream info task is complete.
 */
final class Audio604190_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604190 audio;
    final AudioItem item;

    Audio604190_TrackInfoResultListener(Audio604190 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Any other code leaves the
        // previous value.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The item given at construction, not anything in the result, decides which track the
        // dialog describes.
        audio.showTrackInfoDialog(item, result);
    }
}
