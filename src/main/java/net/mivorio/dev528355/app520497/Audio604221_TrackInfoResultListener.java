/*
 * StreamInfoTask result listener tied to one AudioItem on Audio604221: selected error codes store
 * the URL as lastBadPage, and any LoadResult goes to showTrackInfo together with the item.
 */
package net.mivorio.dev528355.app520497;

final class Audio604221_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604221 audio;
    final AudioItem item;

    Audio604221_TrackInfoResultListener(Audio604221 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 are kept as the stream error message. Other status codes are
        // ignored.
        if (error == -3 || error == -1) {
            // A later -1 or -3 error overwrites the previous URL, so only the latest is kept.
            this.audio.lastBadPage = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The result is handed on together with the item this listener was created for.
        this.audio.showTrackInfo(this.item, loadResult);
    }
}
