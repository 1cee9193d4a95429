/*
 * Connects a StreamInfoTask for one item back to Audio602989. Error codes -3 and -1 record the
 * failing media uri on the owner. A result is handed on together with the stored item.
 */
package net.mivorio.dev528355.app520497;

/**
 * Result listener for one item's media lookup. The item is kept so the media info can be passed
 * back together with it.
 */
final class Audio602989_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;

	Audio602989_TrackInfoResultListener(final Audio602989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// the media uri is kept for a result of -3 or -1
	@Override
	public final void onError(final String mediaUri, final int responseCode) {
		// Other codes leave failedMediaUri as it was, so an earlier value stays in place.
		if (responseCode == -3 || responseCode == -1) {
			audio.failedMediaUri = mediaUri;
		}
	}

	@Override
	public final void onResult(final LoadResult result) {
		audio.showTrackInfoDialog(item, result);
	}

	final Audio602989 audio;
}
