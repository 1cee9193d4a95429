/*
 * Links a StreamInfoTask to the Audio602958 activity for the item captured at construction. An
 * error never opens a dialog here and only records text for two codes; onResult() alone hands the
 * item and result on to the activity.
 */
package net.mivorio.dev528355.app520497;

/**
 * Stores HTML from a failed stream info lookup on the activity and passes a successful result to
 * showTrackInfo.
 */
final class Audio602958_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio602958 audio;
	final AudioItem item;

	Audio602958_TrackInfoResultListener(final Audio602958 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Keep the returned text only for the status codes -3 and -1.
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(final LoadResult loadResult) {
		// The captured item is passed, not whichever item the activity is showing now.
		audio.showTrackInfo(item, loadResult);
	}

}
