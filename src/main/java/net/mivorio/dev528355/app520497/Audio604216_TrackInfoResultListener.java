/*
 * ResultLoader callback for an Audio604216 lookup. A result is passed to showTrackInfo together
 * with the item that was asked about, and an error may keep its message in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio604216_TrackInfoResultListener implements ResultLoader.ResultListener {
    final Audio604216 audio;
    final AudioItem item;

    Audio604216_TrackInfoResultListener(Audio604216 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = message;
        }
    }

}
