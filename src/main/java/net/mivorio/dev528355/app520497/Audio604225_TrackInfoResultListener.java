/*
 * Forwards the outcome of a stream info lookup for one item to the activity. A result goes to
 * postTrackInfo together with the item, and only some error codes store the response.
 */
package net.mivorio.dev528355.app520497;

// Refresh track info after retrieving stream metadata
final class Audio604225_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio604225 audio;

	final AudioItem item;

	Audio604225_TrackInfoResultListener(final Audio604225 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {

		// Only these two codes keep the response. Other failures leave the previous lastBadHtml
		// unchanged.
		if (code == -3 || code == -1) {
			// Keep the response for these error codes
			audio.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		audio.postTrackInfo(item, result);
	}
}
