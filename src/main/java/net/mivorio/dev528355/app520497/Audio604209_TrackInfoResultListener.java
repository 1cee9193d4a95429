/*
 * Result listener for a stream-info lookup that forwards each result, with the item captured at
 * construction, to the activity's showTrackInfo. On error it may keep the bad result string on the
 * activity.
 */
package net.mivorio.dev528355.app520497;

final class Audio604209_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604209 audio;
    final AudioItem item;

    Audio604209_TrackInfoResultListener(Audio604209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 keep the bad result on audio; every other code is ignored.
     */
    @Override
    public final void onError(String badResult, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = badResult;
                break;

            default:
                return;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The item passed is the one captured at construction, not the activity's current pending
        // track.
        audio.showTrackInfo(item, loadResult);
    }
}
