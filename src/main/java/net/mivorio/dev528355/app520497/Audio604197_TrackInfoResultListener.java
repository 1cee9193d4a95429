/*
 * Listener tied to one activity and one item for a stream lookup. Results go to showTrackInfo with
 * the stored item, and onError only writes the activity's lastBadHtml field, for codes -3 and -1.
 */
package net.mivorio.dev528355.app520497;

final class Audio604197_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604197 audio;
    final AudioItem item;

    Audio604197_TrackInfoResultListener(Audio604197 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL; all other failure codes are ignored.
        if (code == -3 || code == -1) audio.lastBadHtml = url;
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(item, result);
    }
}
