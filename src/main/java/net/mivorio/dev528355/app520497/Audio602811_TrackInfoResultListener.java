/*
 * Listener given to a StreamInfoTask for one Audio602811 item. An error with status -3 or -1
 * stores its HTML in lastBadHtml, and any other status is ignored. A LoadResult is forwarded to
 * showTrackInfo() along with the item, so the outer activity knows which track the stream data
 * belongs to.
 */
package net.mivorio.dev528355.app520497;

/**
 * Receives the stream-info outcome for one item.
 */
final class Audio602811_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602811 outer;
    final AudioItem item;

    Audio602811_TrackInfoResultListener(Audio602811 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped here.
        if ((status == -3) || (status == -1))
            outer.lastBadHtml = html;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is passed on together with the item it belongs to.
        outer.showTrackInfo(item, result);
    }
}
