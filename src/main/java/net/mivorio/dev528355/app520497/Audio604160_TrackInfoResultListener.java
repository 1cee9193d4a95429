/*
 * Connects a StreamInfoTask to Audio604160 for one item. onError() may record the failing URL in
 * lastBadHtml, and onResult() hands the result with that item to showTrackInfo().
 */
package net.mivorio.dev528355.app520497;

final class Audio604160_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio604160 audio;
    final AudioItem item;

    /**
     * The screen and the item are fixed at construction, so one listener serves exactly one
     * request.
     */
    Audio604160_TrackInfoResultListener(final Audio604160 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
	    // Only codes -3 and -1 record the URL. All other error codes are ignored.
	    if (errorCode == -3 || errorCode == -1) {
		    audio.lastBadHtml = url;
	    }
    }

    @Override
    public final void onResult(LoadResult result) {
	    // Passes the item and its result back to the owning Audio604160.
	    this.audio.showTrackInfo(item, result);
    }
}
