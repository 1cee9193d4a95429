/*
 * Passes a StreamInfoTask's outcome back to the activity. A result goes to showTrackInfo together
 * with its item, while an error can only record the failing URL.
 */
package net.mivorio.dev528355.app520497;

final class Audio604185_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio604185 outer;
	final AudioItem item;

	Audio604185_TrackInfoResultListener(Audio604185 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String url, int result) {
		// Only result codes -3 and -1 store the URL. Every other code leaves lastBad7Html
		// unchanged.
		switch (result) {
			case -3:
			case -1:
				outer.lastBad7Html = url;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		// The item captured at construction travels with the result, so showTrackInfo gets both.
		outer.showTrackInfo(item, result);
	}
}
