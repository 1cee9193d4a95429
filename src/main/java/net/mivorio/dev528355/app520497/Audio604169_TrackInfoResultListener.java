/*
 * Connects a stream info task to an Audio604169 for one AudioItem. onError() records the failing
 * address in the owner's lastBadHtml for two error codes and ignores the rest. onResult() hands
 * the result to the owner's showTrackInfo() together with the captured item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604169_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604169 audio;
    final AudioItem item;

    Audio604169_TrackInfoResultListener( Audio604169 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

    }


    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream URL. Every other error code is dropped.
        if(code == -3 || code == -1)
            audio.lastBadHtml = url;
    }


    @Override
    public final void onResult(LoadResult result) {
        // The item captured at construction is passed along, so the result is shown against the
        // track that asked for it.
        audio.showTrackInfo( item, result);
    }

}
