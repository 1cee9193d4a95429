/*
 * Handles the reply to a stream metadata request made for one item. A result goes, together with
 * that item, to the activity's showTrackInfoDialog(). An error with code -3 or -1 stores the
 * stream URL in the activity's lastBadHtml, and any other code is dropped.
 */
package net.mivorio.dev528355.app520497;

final class Audio604171_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604171 activity;
    final AudioItem item;
    
    Audio604171_TrackInfoResultListener(final Audio604171 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 keep the stream URL. Any other error code leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // Passes the result on together with the item it was requested for.
        this.activity.showTrackInfoDialog(this.item, loadResult);
    }
}
