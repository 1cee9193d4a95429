/*
 * Keeps the item of one stream info request so that the result reaches audio together with that
 * item through showTrackInfoDialog(). Errors never show anything; at most they update lastBadUrl.
 */
package net.mivorio.dev528355.app520497;

/**
 * Passes stream info results for one item back to audio.
 */
final class Audio602974_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio602974 audio; final AudioItem item;

	Audio602974_TrackInfoResultListener(final Audio602974 audio, final AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onResult(final LoadResult result) {
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
		// Remember the URL that failed with one of these codes
		if (statusCode == -3 || statusCode == -1) {
			// Only these two codes record the URL; all other codes are ignored.
			audio.lastBadUrl = url;
		}
	}

}
