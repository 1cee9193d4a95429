/*
 * Listener for one item's stream info request. A result goes to the activity's showTrackInfo()
 * together with the item, and an error only updates a field of the activity without showing
 * anything.
 */
package net.mivorio.dev528355.app520497;

final class Audio602971_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602971 outer;
    final AudioItem item;

    Audio602971_TrackInfoResultListener(Audio602971 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastInfoUrl unchanged.
        if ((code == -3) || (code == -1))
            this.outer.lastInfoUrl = url;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result goes to the activity, which decides what to show.
        this.outer.showTrackInfo(this.item, result);
    }
}
