/*
 * Passes the outcome of a StreamInfoTask for one AudioItem back to an Audio602905: a LoadResult
 * goes with the item to showTrackInfoDialog(), and an error may record the failed URL in
 * lastTrackUrl.
 */
package net.mivorio.dev528355.app520497;

final class Audio602905_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602905 audio;
    final AudioItem item;

    Audio602905_TrackInfoResultListener(final Audio602905 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only status codes -3 and -1 record the URL as lastTrackUrl; all other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.lastTrackUrl = url;
        }
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.audio.showTrackInfoDialog(this.item, loadResult);
    }
}
