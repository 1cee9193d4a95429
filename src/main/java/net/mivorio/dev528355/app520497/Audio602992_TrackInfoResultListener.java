/*
 * Connects a StreamInfoTask for one item back to Audio602992. Qualifying error codes store the url
 * on the owner, and a finished LoadResult goes to showTrackInfo together with the item.
 */
package net.mivorio.dev528355.app520497;

final class Audio602992_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602992 owner;
    final AudioItem item;

    Audio602992_TrackInfoResultListener(Audio602992 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // Pairs the result with the item stored at construction.
        owner.showTrackInfo(item, loadResult);
    }
}
