/*
 * Listener bound to one item. onResult passes the LoadResult to processTrackInfo with that item,
 * and onError records the url in lastBadHtml for codes -3 and -1 only.
 */
package net.mivorio.dev528355.app520497;

final class Audio604198_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604198 activity;
    private final AudioItem item;

    Audio604198_TrackInfoResultListener(Audio604198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.activity.processTrackInfo(this.item, loadResult);
    }
}
