package net.mivorio.dev528355.app520497;

final class Audio604175_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604175 audio;
    final AudioItem item;

    Audio604175_TrackInfoResultListener(final Audio604175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String description, final int extra) {
        // Only statuses -3 and -1 record the description as lastBadHtml. All other statuses are
        // ignored.
        if (extra == -3 || extra == -1) {
            audio.lastBadHtml = description;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        audio.showStreamInfo(item, loadResult);
    }
}
