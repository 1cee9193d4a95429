/*
 * Connects a stream metadata task to the activity. Errors with code -3 or -1 store their message
 * in errorMessage, and a result is passed with the captured item to showTrackInfoDialog().
 */
package net.mivorio.dev528355.app520497;

final class Audio602875_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    Audio602875_TrackInfoResultListener(Audio602875 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio602875 activity;

    final AudioItem item;

    /**
     * Only codes -3 and -1 record the message; other codes are ignored.
     */
    @Override
    public void onError(String message, int code) {
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }

    @Override
    public void onResult(net.mivorio.dev528355.app520497.LoadResult result) {
        activity.showTrackInfoDialog(item, result);
    }
}
