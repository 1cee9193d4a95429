/*
 * Result listener that ties one Audio604167 to the item it was created for, so a later result or
 * error reaches that activity together with that item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are ignored. A
 * result shows the track info for the item.
 */
final class Audio604167_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604167 activity;
    final AudioItem item;

    Audio604167_TrackInfoResultListener(Audio604167 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // The url argument is stored as given, with no check on its value.
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }
}
