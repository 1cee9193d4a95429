/*
 * Per-request StreamInfoTask listener for Audio602869: a result goes to showTrackInfo() with the
 * captured item, and an error can store its text on the activity as lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602869_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602869 activity;
    final AudioItem item;

    Audio602869_TrackInfoResultListener(Audio602869 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // Only codes -3 and -1 keep the HTML on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = badHtml;
        }
    }
}
