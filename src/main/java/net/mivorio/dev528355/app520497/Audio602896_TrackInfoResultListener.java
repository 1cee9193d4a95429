/*
 * Links a StreamInfoTask lookup for one AudioItem back to Audio602896. A result goes to
 * showTrackInfoDialog with that item, and some errors leave their message in trackInfoError.
 */
package net.mivorio.dev528355.app520497;

final class Audio602896_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio602896 audio;
    final AudioItem item;

    Audio602896_TrackInfoResultListener(final Audio602896 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String errorMsg, int error) {
        // Only codes -3 and -1 store the message. Any other error code is ignored.
        if ((error == -3)
                || (error == -1)) {
            // Each matching error overwrites any earlier message, and a null errorMsg is stored as
            // it is.
            audio.trackInfoError = errorMsg;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result goes to showTrackInfoDialog together with the item this listener was made for.
        audio.showTrackInfoDialog(item, result);
    }
}
