/*
 * Links a StreamInfoTask back to the outer Audio604186. A result goes to showTrackInfo with the
 * item stored here. An error with code -3 or -1 stores its url argument in the outer errorMessage
 * field.
 */
package net.mivorio.dev528355.app520497;

/**
 * Receives the load outcome for one audio item and hands it back to the activity together with
 * that item.
 */
final class Audio604186_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio604186 outer;
	final AudioItem audioItem;

	Audio604186_TrackInfoResultListener(Audio604186 mivorioAudioActivity,
			AudioItem audioItem2) {
		outer = mivorioAudioActivity;
		audioItem = audioItem2;
	}

	@Override
	public final void onError(String url, int error) {
		// Codes -3 and -1 carry an error message
		if (-3 == error || -1 == error) {
			// Any other error code leaves the stored message unchanged.
			outer.errorMessage = url;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		// The item comes from this listener, not from the result, so the result is always paired
		// with the row that started the lookup.
		outer.showTrackInfo(audioItem,
				loadResult);
	}

}
