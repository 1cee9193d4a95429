/*
 * Connects a StreamInfoTask to the Audio602961 activity for the item given at construction.
 * onError() only records the returned text for two codes and shows nothing; onResult() forwards
 * the result to the activity's showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

final class Audio602961_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602961 owner;
    final AudioItem pendingTrack;

    Audio602961_TrackInfoResultListener(Audio602961 activity, AudioItem item) {
        owner = activity;
        pendingTrack = item;
    }

    @Override
    public final void onError(String html, int errorId) {
        // Keep the text that came with result codes -3 and -1
        if ((errorId == -3) || (errorId == -1)) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Passes along the track captured when this listener was created, not whichever track is
        // current now.
        owner.showTrackInfo(pendingTrack, result);
    }

}
