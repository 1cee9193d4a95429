package net.mivorio.dev528355.app520497;

/**
 * Listener that is notified when the stream info task is complete.
 */
final class Audio604190_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604190 audio;
    final AudioItem item;

    Audio604190_TrackInfoResultListener(Audio604190 contents, AudioItem item) {
        audio = contents;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code leaves the
        // previous value.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfoDialog(item, result);
    }
}
