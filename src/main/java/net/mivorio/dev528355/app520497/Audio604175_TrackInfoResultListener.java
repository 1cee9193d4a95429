/*
 * Delivers a StreamInfoTask outcome for one Audio604175 item. A result goes to showStreamInfo()
 * with the item captured at construction, and errors never do more than set lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio604175_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604175 audio;
    final AudioItem item;

    Audio604175_TrackInfoResultListener(final Audio604175 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int status) {
        // Only statuses -3 and -1 record the stream URL as lastBadHtml. All other statuses are
        // ignored.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The item captured at construction identifies which track the result belongs to.
        audio.showStreamInfo(item, loadResult);
    }
}
