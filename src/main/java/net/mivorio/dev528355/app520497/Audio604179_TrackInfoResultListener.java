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
     * Only status ids -3 and -1 keep the result text.
     */
    @Override
    public final void onError(String result, int id) {
        if (id == -3 || id == -1) {
            audio.lastBadHtml = result;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {

        Audio604179.showTrackInfoDialog(audio, item, loadResult);
    }
}
