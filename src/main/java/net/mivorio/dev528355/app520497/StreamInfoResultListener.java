/*
 * Handles the result of a stream info lookup for one audio item: it records error text on the
 * player or shows a track info dialog.
 */
package net.mivorio.dev528355.app520497;

final class StreamInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio602831 audio;
    final AudioItem item;

    StreamInfoResultListener(Audio602831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String resultString, int status) {

        // Only connection and bad-HTML errors store the message; any other status leaves
        // trackInfoError unchanged.
        switch (status) {
        case StreamInfoTask.ERROR_CONNECTION:
            audio.trackInfoError = resultString;
            break;

        case StreamInfoTask.ERROR_BAD_HTML:
            audio.trackInfoError = resultString;
            break;
        }

    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfoDialog(item, result);
    }
}
