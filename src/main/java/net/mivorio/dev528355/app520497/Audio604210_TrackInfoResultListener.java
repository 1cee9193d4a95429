/*
 * Callback for a StreamInfoTask run for one AudioItem on Audio604210. Errors with codes -3 or -1
 * leave their URL in lastBadHtml, and each result is passed with the item to showTrackInfo.
 */
package net.mivorio.dev528355.app520497;

final class Audio604210_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604210 audio;

    final AudioItem audioItem;

    Audio604210_TrackInfoResultListener(Audio604210 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
        if(responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(audioItem, result);
    }
}
