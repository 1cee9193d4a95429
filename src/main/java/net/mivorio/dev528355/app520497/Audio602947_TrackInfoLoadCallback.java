/*
 * StreamInfoTask listener: a result goes to showTrackInfo with the stored item; on error status -3
 * or -1 the returned page is kept in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

final class Audio602947_TrackInfoLoadCallback implements StreamInfoTask.ResultListener {
	final Audio602947 activity;
	final AudioItem item;

	Audio602947_TrackInfoLoadCallback(Audio602947 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// Keep the page for these two error codes
		if (errorStatus == -3
				|| errorStatus == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}
}
