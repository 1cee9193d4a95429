package net.mivorio.dev528355.app520497;

/** Adapter from StreamInfoTask callbacks to Audio track info calls. */
final class PlaylistCallbackAdapter
        implements StreamInfoTask.ResultListener {

    // Enclosing audio.
    final Audio604176 audio;

    // Playlist item for which info is being retrieved.
    final AudioItem item;

    // Constructor.
    PlaylistCallbackAdapter(final Audio604176 audio,
                            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Remember the URL for error codes -3 and -1.
    @Override
    public final void onError(
            final String url,
            final int errorCode) {
        // Every other error code is ignored.
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_CONNECTION:
                audio.lastBadHtml = url;
                break;
        }
    }

    // Handle successful retrieval of info.
    @Override
    public final void onResult(final LoadResult result) {
        audio.showTrackInfo(item, result);
    }

}
