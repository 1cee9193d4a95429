/*
 * Stream lookup listener tied to one Audio604179 activity and one item. A finished lookup goes,
 * with that item, to the activity's static showTrackInfoDialog. A failure can record its URL in
 * the activity's lastBadHtml field.
 */
package net.mivorio.dev528355.app520497;

//
// Receives the result of a track info request.
//

final class Audio604179_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio604179 audio;
    final AudioItem item;

    Audio604179_TrackInfoResultListener(final Audio604179 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only error codes -3 and -1 keep the URL.
     */
    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {

        Audio604179.showTrackInfoDialog(audio, item, loadResult);
    }
}
