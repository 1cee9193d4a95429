/*
 * Listener made per request with the activity and the item it asks about. onResult() forwards both
 * to showTrackInfo(), while onError() never shows anything and only touches lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result callback for a track-info request. It records the failing URL for some errors and
 * otherwise passes the result on for display.
 */
final class Audio602866_TrackInfoLoadListener implements ResultListener {

	private final Audio602866 audio;
	private final AudioItem item;

    Audio602866_TrackInfoLoadListener(Audio602866 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {

		// Only error codes -3 and -1 record the URL; every other error code is ignored here.
		if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {

        audio.showTrackInfo(item, loadResult);
	}
}
