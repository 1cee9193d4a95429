/*
 * Routes the outcome of a load for one AudioItem back to Audio602808. Errors with code -3 or -1
 * keep their message in errorMessage, and other codes are dropped. A LoadResult goes to
 * showTrackInfoDialog() together with the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Load callback bound to one item; results are passed on together with that item.
 */
final class Audio602808_TrackInfoResultListener implements ResultListener {
    final Audio602808 audio;
    final AudioItem item;

    Audio602808_TrackInfoResultListener(Audio602808 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onError(String error, int code) {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
            audio.errorMessage = error;
    }

    @Override
    public void onResult(LoadResult r) {
        audio.showTrackInfoDialog(item, r);
    }
}
