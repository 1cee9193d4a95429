/*
 * Listener bound to an activity and one item. onError stores its url argument in lastBadHtml for
 * codes -3 and -1, and onResult passes the LoadResult with the stored item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

/**
 * Keeps the page text only for error codes -3 and -1 and ignores other errors. A result is passed
 * on for the same item.
 */
final class Audio604200_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio604200 activity;
    final AudioItem item;
    
    Audio604200_TrackInfoResultListener(Audio604200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }
}
