/*
 * ResultListener bound to an Audio602850 and one item. onResult forwards to showTrackInfo, while
 * onError records only certain responses in lastBadHtml.
 */
package net.mivorio.dev528355.app520497;

/**
 * Stream-info callback for one item; it hands the result to the owner's track-info display.
 */
final class Audio602850_TrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Audio602850 owner;
	final AudioItem item;

	Audio602850_TrackInfoResultListener(Audio602850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 store the body; other codes leave lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		// The item captured at construction is passed with every result, with no check made here.
		this.owner.showTrackInfo(this.item, loadResult);
	}
}
