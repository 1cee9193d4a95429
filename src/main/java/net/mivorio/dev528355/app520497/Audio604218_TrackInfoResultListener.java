/*
 * Passes one item's StreamInfoTask outcome to Audio604218. A result goes to onStreamInfoAvailable
 * together with the item. An error with code -3 or -1 stores its url in lastBadHtml, and any other
 * error code is ignored.
 */
package net.mivorio.dev528355.app520497;

final class Audio604218_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604218 outer;
    final AudioItem item;

    Audio604218_TrackInfoResultListener(Audio604218 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.outer.onStreamInfoAvailable(this.item, loadResult);
    }
}
