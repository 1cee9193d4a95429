/*
 * Routes the outcome of a StreamInfoTask back to its Audio604215 owner. A result goes to
 * showTrackInfo together with the item that was looked up, and an error may record the page text
 * in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio604215_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    @Override
    public final void onError(String html, int errorCode) {
        // The page text is kept only for error codes -3 and -1; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    Audio604215_TrackInfoResultListener(Audio604215 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio604215 owner;
    final AudioItem item;
}
