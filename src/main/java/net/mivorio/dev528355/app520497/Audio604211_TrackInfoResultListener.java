/*
 * Callback for a StreamInfoTask run for one AudioItem on Audio604211. Codes -3 and -1 store the
 * error text in lastBadHtml, and each result goes with the item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604211_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604211 audio;
    final AudioItem item;

    Audio604211_TrackInfoResultListener(Audio604211 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html for later use. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is forwarded without inspection. The listener holds no state beyond its two
        // fields.
        this.audio.showTrackInfo(this.item, result);
    }
}
