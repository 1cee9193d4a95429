/*
 * StreamInfoTask.ResultListener bound to one Audio602834 and one AudioItem. Errors may update the
 * owner's statusMessage, and results go to handleLoadResult together with the item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Listener tied to one Audio602834 and one item.
 */
final class Audio602834_TrackInfoResultListener implements StreamInfoTask.ResultListener {

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update the message; other codes are ignored.
        if (code == -3 || code == -1) {
            audio.statusMessage = message;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // The item fixed at construction is passed with every result, with no check made here.
        audio.handleLoadResult(item, result);
    }

    final Audio602834 audio;
    final AudioItem item;

    Audio602834_TrackInfoResultListener(Audio602834 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
