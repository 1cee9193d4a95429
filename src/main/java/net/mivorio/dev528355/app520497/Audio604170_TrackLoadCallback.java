/*
 * Connects a stream info task to an Audio604170 for one AudioItem. onError() stores the failing
 * address in the owner's lastBadHtml for two error codes. onResult() hands the result and the
 * captured item to the owner's showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

final class Audio604170_TrackLoadCallback implements StreamInfoTask.ResultListener {
    final Audio604170 owner;
    final AudioItem item;

    Audio604170_TrackLoadCallback(Audio604170 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the stream URL as the owner's lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Each qualifying error overwrites the previous address, so only the latest one is
            // kept.
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }
}
