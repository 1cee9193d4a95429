/*
 * ResultLoader listener bound to one AudioItem. A result is passed with the item to
 * showTrackInfoDialog, and some errors store their HTML on the activity.
 */
package net.mivorio.dev528355.app520497;

final class Audio602941_TrackInfoResultListener implements ResultLoader.ResultListener {
    final Audio602941 activity;
    final AudioItem item;

    Audio602941_TrackInfoResultListener(Audio602941 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is forwarded unchecked, so a null result also reaches showTrackInfoDialog.
        this.activity.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the HTML; all other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            // A later matching error overwrites any HTML stored earlier.
            this.activity.lastBadHtml = html;
        }
    }
}
