/*
 * Links a StreamInfoTask lookup for one AudioItem back to Audio604222, keeping the activity and
 * the item so both callbacks can reach them.
 */
package net.mivorio.dev528355.app520497;

/**
 * Hands stream lookup results for one item back to the activity.
 */
final class Audio604222_LoadResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Audio604222 activity;

	Audio604222_LoadResultListener(final Audio604222 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	// StreamInfoTask.ResultListener overrides

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL as the last failed one. Other codes are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			activity.lastFailedUrl = url;
		}
	}

	@Override
	public final void onResult(final LoadResult result) {
		// The item captured at construction is passed, so the result is shown for the item that
		// was requested.
		activity.showTrackInfo(item, result);
	}
}
