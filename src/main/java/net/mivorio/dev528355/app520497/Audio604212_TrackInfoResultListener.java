/*
 * Callback for one AudioItem's StreamInfoTask on Audio604212. Error codes -3 and -1 leave the HTML
 * in lastBadHtml, and every result goes to showTrackInfo together with the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Forwards stream info results for one item to the Audio604212 screen.
 */
final class Audio604212_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604212 audio;
    final AudioItem item;

    Audio604212_TrackInfoResultListener(Audio604212 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int result) {
        // Keeps the HTML only for result codes -3 and -1.
        if (result == -3 || result == -1) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(net.mivorio.dev528355.app520497.LoadResult loadResult) {
            // The result is forwarded as received, with no check made here.
            audio.showTrackInfo(item, loadResult);
    }
}
