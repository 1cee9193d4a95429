/*
 * Pairs one AudioItem with a StreamInfoTask, so the outer Audio602986 activity gets that item back
 * with the task's LoadResult in showTrackInfoDialog(), or for some error codes the returned HTML
 * in streamErrorHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Stores error HTML from a stream-info request on the outer activity and forwards successful
 * results to it.
 */
final class Audio602986_TrackInfoResultListener
        implements StreamInfoTask.ResultListener {
    final Audio602986 outer;
    final AudioItem item;

    Audio602986_TrackInfoResultListener(final Audio602986 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML. Other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            outer.streamErrorHtml = html;
        }

    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The item captured at construction travels with the result, so the activity needs no
        // lookup to know which track it describes.
        this.outer.showTrackInfoDialog(this.item, loadResult);
    }
}
