/*
 * Adapts ResultLoader callbacks for one item to Audio604191: an error may record the failing URL,
 * and a result goes with the bound item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604191_TrackInfoResultListener implements ResultLoader.ResultListener {
    final Audio604191 activity;
    final AudioItem item;

    Audio604191_TrackInfoResultListener(Audio604191 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int error) {
        // lastBadHtml is updated only for status codes -3 and -1. Any other code leaves it
        // unchanged.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult info) {
        activity.showTrackInfo(item, info);
    }
}
