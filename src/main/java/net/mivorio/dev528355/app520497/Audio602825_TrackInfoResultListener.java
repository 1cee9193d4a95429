/*
 * Adapter from StreamInfoTask's result callbacks to the owner Audio602825 for one AudioItem. A
 * result goes with the item to showTrackInfo(), while an error only stores its html on the owner.
 */
package net.mivorio.dev528355.app520497;

final class Audio602825_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602825 owner;
    final AudioItem item;

    Audio602825_TrackInfoResultListener(Audio602825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Only these two error codes keep the returned html on the owner. Other errors are
        // dropped.
        if (error == -3 || error == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
